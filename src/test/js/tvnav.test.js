// tvnav.js loaded the way BrowserActivity wraps it; jsdom has no layout, so the test sets the rectangles.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const { JSDOM } = require('jsdom');
const src = fs.readFileSync(`${__dirname}/../../main/assets/tvnav.js`, 'utf8');

function page(html, rects) {
    const w = new JSDOM(`<body>${html}</body>`, { runScripts: 'outside-only' }).window;
    const $ = (id) => w.document.getElementById(id);
    for (const [id, [x, y]] of Object.entries(rects)) {
        $(id).getBoundingClientRect = () => ({ left: x, top: y, width: 100, height: 40, right: x + 100, bottom: y + 40 });
    }
    w.scrolls = [];
    w.scrollBy = (x, y) => w.scrolls.push([x, y]);
    w.HTMLElement.prototype.scrollIntoView = () => {};
    const nav = (action) => w.eval(`(function(){if(!window.__tvnav){${src}}\nreturn window.__tvnav&&window.__tvnav.${action};})()`);
    return { w, $, nav };
}

const grid = '<a id=a href=#>a</a><button id=b>b</button><input id=c><span id=d role=button>d</span><p id=p>text</p>';
const rects = { a: [0, 0], b: [200, 0], c: [0, 200], d: [600, 10], p: [300, 300] };

test('move goes to the nearest candidate that way and scrolls when there is none', () => {
    const { w, $, nav } = page(grid, rects);
    nav('refresh()');
    assert.strictEqual(w.document.activeElement, $('a'));
    nav("move('right')");
    assert.strictEqual(w.document.activeElement, $('b'));
    nav("move('down')");
    assert.strictEqual(w.document.activeElement, $('c'));
    nav("move('left')");
    assert.strictEqual(w.document.activeElement, $('c'));
    assert.deepStrictEqual(w.scrolls, [[-w.innerWidth / 3, 0]]);
    nav("move('up')");
    assert.strictEqual(w.document.activeElement, $('a'));
    assert.ok($('a').classList.contains('__tvnav') && !$('c').classList.contains('__tvnav'));
});

test('ok gives the centre of the focus as fractions of the viewport, null without focus', () => {
    const { w, nav } = page(grid, rects);
    nav('refresh()');
    nav("move('right')");
    assert.deepStrictEqual({ ...nav('ok()') }, { x: Math.round(250 / w.innerWidth * 1e4) / 1e4, y: Math.round(20 / w.innerHeight * 1e4) / 1e4 });
    const empty = page('<p>nothing to focus</p>', {});
    empty.nav('refresh()');
    assert.strictEqual(empty.nav('ok()'), null);
});

test('refresh keeps a live focus, else takes the first in view; hide removes the highlight', () => {
    const { w, $, nav } = page(grid, { ...rects, a: [0, -500] });
    nav('refresh()');
    assert.strictEqual(w.document.activeElement, $('b'));
    nav("move('right')");
    nav('refresh()');
    assert.ok($('d').classList.contains('__tvnav'));
    nav('hide()');
    assert.strictEqual(w.document.querySelectorAll('.__tvnav').length, 0);
    $('d').remove();
    nav('refresh()');
    assert.ok($('b').classList.contains('__tvnav'));
});
