// Focus mode of the TV web browser. BrowserActivity runs this once a page, inside a function, and then
// calls window.__tvnav.refresh() / hide() / move(dir) / ok().
window.__tvnav = (function () {
    var SEL = 'a[href],button,input,select,textarea,[tabindex],[role=button]';
    var MARK = '__tvnav';
    var cur = null;
    var style = document.createElement('style');
    style.textContent = '.' + MARK + '{outline:4px solid #ffb300!important;outline-offset:2px!important;' +
        'box-shadow:0 0 0 8px rgba(255,179,0,.35)!important}';
    (document.head || document.documentElement).appendChild(style);

    function shown(el) {
        var r = el.getBoundingClientRect();
        return !el.disabled && r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
    }
    function inView(el) {
        var r = el.getBoundingClientRect();
        return r.bottom > 0 && r.right > 0 && r.top < innerHeight && r.left < innerWidth;
    }
    function candidates() {
        return Array.prototype.filter.call(document.querySelectorAll(SEL), function (el) {
            return (el.tabIndex >= 0 || el.getAttribute('role') === 'button') && shown(el);
        });
    }
    function alive() { return cur && document.contains(cur) && shown(cur); }
    function centre(el) {
        var r = el.getBoundingClientRect();
        return { x: r.left + r.width / 2, y: r.top + r.height / 2 };
    }
    function mark(el) {
        if (cur && cur !== el) cur.classList.remove(MARK);
        cur = el;
        if (el) {
            el.classList.add(MARK);
            el.focus({ preventScroll: true });
        }
    }
    function step(dir) {
        var v = dir === 'up' || dir === 'down', s = dir === 'up' || dir === 'left' ? -1 : 1;
        window.scrollBy(v ? 0 : s * innerWidth / 3, v ? s * innerHeight / 3 : 0);
    }
    function fraction(v) { return Math.round(Math.min(1, Math.max(0, v)) * 10000) / 10000; }

    return {
        refresh: function () {
            mark(alive() ? cur : candidates().filter(inView)[0] || null);
        },
        hide: function () {
            if (cur) cur.classList.remove(MARK);
        },
        move: function (dir) {
            if (!alive()) this.refresh();
            if (!cur) return step(dir);
            var a = centre(cur), best = null, bestScore = Infinity;
            candidates().forEach(function (el) {
                var c = centre(el), dx = c.x - a.x, dy = c.y - a.y;
                var along = dir === 'left' ? -dx : dir === 'right' ? dx : dir === 'up' ? -dy : dy;
                var across = dir === 'left' || dir === 'right' ? Math.abs(dy) : Math.abs(dx);
                var score = along + 2 * across;
                if (el !== cur && along > 0 && score < bestScore) { best = el; bestScore = score; }
            });
            if (!best) return step(dir);
            mark(best);
            best.scrollIntoView({ block: 'nearest', inline: 'nearest' });
        },
        ok: function () {
            if (!alive()) return null;
            cur.scrollIntoView({ block: 'nearest', inline: 'nearest' });
            var c = centre(cur);
            return { x: fraction(c.x / innerWidth), y: fraction(c.y / innerHeight) };
        }
    };
})();
