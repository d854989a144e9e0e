// The real www/ files in jsdom, with a recording AndroidBridge double.
const { test } = require('node:test');
const assert = require('node:assert');
const { JSDOM } = require('jsdom');

async function page(target = '') {
    const calls = [];
    const record = (name, ret) => (...args) => { calls.push([name, ...args]); return ret; };
    const bridge = {
        viewWidth: () => 960, model: () => 'Test TV', launchTarget: () => { const t = target; target = ''; return t; },
    };
    for (const m of ['videoLoad', 'videoPlay', 'videoPause', 'videoSeek', 'videoStop', 'videoRect', 'videoAudio', 'openBrowser', 'exit']) {
        bridge[m] = record(m);
    }
    const dom = await JSDOM.fromFile(`${__dirname}/../../main/assets/www/index.html`, {
        runScripts: 'dangerously', resources: 'usable', beforeParse: (w) => { w.AndroidBridge = bridge; },
    });
    const w = dom.window;
    await new Promise((ok) => w.addEventListener('load', ok));
    const names = () => [...w.document.querySelectorAll('#list button')].map((b) => b.textContent);
    const key = (name, repeat = false) => w.App.dispatchKey({ name }, { preventDefault() {}, repeat });
    const arrow = (k) => w.document.dispatchEvent(new w.KeyboardEvent('keydown', { key: k }));
    const $ = (sel) => w.document.querySelector(sel);
    return { w, calls, names, key, arrow, $, E: JSON.parse(JSON.stringify(w.ENTRIES)), last: (n) => calls.filter((c) => c[0] === n).pop() };
}

test('sections are built from the data file and the arrows move between tabs and entries', async () => {
    const { w, E, names, arrow, $ } = await page();
    assert.deepStrictEqual(names(), E.tv.map((e) => e.name));
    assert.strictEqual(w.document.activeElement.textContent, E.tv[0].name);
    arrow('ArrowUp');
    arrow('ArrowRight');
    assert.strictEqual(w.document.activeElement.textContent, 'Radio');
    w.document.activeElement.click();
    assert.deepStrictEqual(names(), E.radio.map((e) => e.name));
    arrow('ArrowDown');
    assert.strictEqual(w.document.activeElement, $('#list li:nth-child(2) button'));
});

test('a TV entry plays fullscreen, a radio entry under the list, a web entry in the browser', async () => {
    const { w, E, calls, key, $ } = await page();
    $('#list button').click();
    const tv = E.tv[0];
    assert.deepStrictEqual(calls.slice(-2), [['videoLoad', tv.url, tv.hls, tv.referer, tv.ua], ['videoRect', 0, 0, 960, w.innerHeight / 2, true]]);
    assert.ok($('#main').hidden);
    key('blue');
    assert.deepStrictEqual(calls.pop(), ['videoRect', 0, 0, 960, w.innerHeight / 2, false]);
    key('green');
    $('#list button').click();
    assert.deepStrictEqual(calls.pop(), ['videoLoad', E.radio[0].url, false, '', '']);
    assert.ok(!$('#main').hidden && $('#now').textContent.includes(E.radio[0].name));
    key('yellow');
    $('#list li:nth-child(2) button').click();
    assert.deepStrictEqual(calls.pop(), ['openBrowser', E.web[1].url, E.web[1].name]);
});

test('remote keys: zapping, seeking, the audio menu, info, back up to exit', async () => {
    const { w, E, calls, key, $, last } = await page();
    key('rewind');
    $('#list button').click();
    key('chup');
    assert.deepStrictEqual(last('videoLoad')[1], E.tv[E.tv.length - 1].url);
    key('chdown');
    assert.deepStrictEqual(last('videoLoad')[1], E.tv[0].url);
    key('forward');
    assert.strictEqual(last('videoSeek'), undefined);
    w.__nativeVideo('time', { pos: 95, dur: 100 });
    key('forward');
    key('rewind');
    assert.deepStrictEqual(calls.filter((c) => c[0] === 'videoSeek'), [['videoSeek', 100000], ['videoSeek', 85000]]);

    w.__nativeVideo('tracks', { audio: [{ label: 'English', lang: 'en', active: true }, { label: '', lang: 'de', active: false }] });
    key('menu');
    assert.deepStrictEqual(last('videoRect').slice(-1), [false]);
    const tracks = [...w.document.querySelectorAll('#overlay button')];
    tracks[1].focus();
    w.__nativeVideo('time', { pos: 95, dur: 100 });
    assert.strictEqual(w.document.activeElement, tracks[1]);
    assert.deepStrictEqual(tracks.map((b) => b.textContent), ['\u2713 English', 'de']);
    tracks[1].click();
    assert.deepStrictEqual(last('videoAudio'), ['videoAudio', 1]);
    assert.ok($('#overlay').hidden);
    assert.deepStrictEqual(last('videoRect').slice(-1), [true]);

    w.__nativeVideo('state', { playing: true, buffering: false });
    key('info');
    assert.match($('#overlay').textContent, /1:35 \/ 1:40.*Playing.*Test TV/);
    key('playpause');
    assert.deepStrictEqual(calls.pop(), ['videoPause']);
    key('back');
    key('back', true);
    key('back');
    assert.ok(last('videoStop') && !last('exit'));
    key('back');
    assert.ok(last('exit'));
});

test('player events: an error is shown, the end returns to the list', async () => {
    const { w, E, key, $, last } = await page();
    $('#list button').click();
    w.__nativeVideo('ended', {});
    assert.ok(last('videoStop') && !$('#main').hidden && $('#now').textContent === '');
    $('#list button').click();
    w.__nativeVideo('error', { msg: 'ERROR_CODE_IO_BAD_HTTP_STATUS' });
    assert.strictEqual($('#overlay .error').textContent, 'ERROR_CODE_IO_BAD_HTTP_STATUS');
    key('back');
    assert.ok($('#overlay').hidden && !last('exit'));
    assert.strictEqual(w.document.activeElement.textContent, E.tv[0].name);
});

test('the launch target opens its section once, openShortcut while running', async () => {
    const { w, E, names } = await page('radio');
    assert.deepStrictEqual(names(), E.radio.map((e) => e.name));
    assert.strictEqual(w.AndroidBridge.launchTarget(), '');
    w.App.openShortcut('web');
    assert.deepStrictEqual(names(), E.web.map((e) => e.name));
});
