// The frontend: sections from entries.js, playback through AndroidBridge, remote keys from the shell
// through App.dispatchKey, player events through __nativeVideo.
(function () {
    var B = window.AndroidBridge, E = window.ENTRIES;
    var section = 'tv', playing = null, listShown = true, overlay = null;
    var video = {};

    function $(id) { return document.getElementById(id); }
    function buttons(sel) { return Array.prototype.slice.call(document.querySelectorAll(sel + ' button')); }
    function entry(p) { return E[p.section][p.index]; }
    function tvPlaying() { return playing && playing.section === 'tv'; }
    function time(s) { return s < 0 ? 'live' : Math.floor(s / 60) + ':' + ('0' + Math.floor(s % 60)).slice(-2); }

    function update() {
        buttons('#tabs').forEach(function (b) { b.classList.toggle('active', b.dataset.section === section); });
        var ul = $('list');
        ul.textContent = '';
        E[section].forEach(function (e, i) {
            var b = document.createElement('button'), li = document.createElement('li');
            b.textContent = e.name;
            b.onclick = function () { play(section, i); };
            if (playing && playing.section === section && playing.index === i) b.className = 'playing';
            li.appendChild(b);
            ul.appendChild(li);
        });
        $('now').textContent = playing ? '\u25b6 ' + entry(playing).name : '';
        $('main').hidden = !listShown;
        drawOverlay();
        // Fullscreen video sits above the page, and below it while the list or an overlay shows.
        if (tvPlaying()) {
            var w = B.viewWidth();
            B.videoRect(0, 0, w, Math.round(innerHeight * w / 1920), !listShown && !overlay);
        }
    }

    function drawOverlay() {
        var o = $('overlay');
        o.textContent = '';
        o.hidden = !overlay;
        if (!overlay) return;
        function line(text, cls) {
            var d = document.createElement('div');
            d.textContent = text;
            d.className = cls || '';
            o.appendChild(d);
        }
        if (overlay === 'info') {
            if (playing) {
                line(entry(playing).name);
                line(time(video.pos) + ' / ' + time(video.dur));
                line(video.buffering ? 'Buffering' : video.playing ? 'Playing' : 'Paused');
            }
            line(B.model());
        } else if (overlay === 'menu') {
            line('Audio');
            (video.audio || []).forEach(function (t, i) {
                var b = document.createElement('button');
                b.textContent = (t.active ? '\u2713 ' : '') + (t.label || t.lang || 'Track ' + (i + 1));
                b.onclick = function () { B.videoAudio(i); close(); };
                o.appendChild(b);
            });
            if (!o.querySelector('button')) line('No audio tracks');
        } else {
            line(overlay.error, 'error');
        }
    }

    function show(what) {
        overlay = what;
        update();
        (buttons('#overlay')[0] || document.body).focus();
    }
    function close() {
        overlay = null;
        update();
        focusList();
    }
    function focusList() {
        if (!listShown) return;
        var list = buttons('#list');
        var b = (playing && playing.section === section && list[playing.index]) || list[0] || document.querySelector('#tabs .active');
        if (b) b.focus();
    }

    function play(s, i) {
        var e = E[s][i];
        if (s === 'web') return B.openBrowser(e.url, e.name);
        playing = { section: s, index: i };
        video = { playing: false, buffering: true, pos: 0, dur: -1, audio: [] };
        B.videoLoad(e.url, !!e.hls, e.referer || '', e.ua || '');
        listShown = s !== 'tv';
        overlay = null;
        update();
        focusList();
    }
    function stop() {
        B.videoStop();
        playing = null;
        listShown = true;
        update();
        focusList();
    }
    function zap(d) {
        if (!playing) return;
        var n = E[playing.section].length;
        play(playing.section, (playing.index + d + n) % n);
    }
    function seek(d) {
        if (playing && video.dur > 0) B.videoSeek(Math.round(Math.max(0, Math.min(video.dur, video.pos + d)) * 1000));
    }
    function open(s) {
        if (!E[s]) return;
        section = s;
        listShown = true;
        update();
        focusList();
    }

    var keys = {
        back: function () {
            if (overlay) return close();
            if (tvPlaying() && listShown) { listShown = false; return update(); }
            if (playing) return stop();
            B.exit();
        },
        chup: function () { zap(-1); },
        chdown: function () { zap(1); },
        playpause: function () { if (playing) video.playing ? B.videoPause() : B.videoPlay(); },
        play: function () { B.videoPlay(); },
        pause: function () { B.videoPause(); },
        stop: function () { if (playing) stop(); },
        rewind: function () { seek(-10); },
        forward: function () { seek(10); },
        info: function () { show('info'); },
        menu: function () { show('menu'); },
        red: function () { open('tv'); },
        green: function () { open('radio'); },
        yellow: function () { open('web'); },
        blue: function () { open(section); }
    };

    window.App = {
        dispatchKey: function (ev, opts) {
            var f = keys[ev.name];
            if (!f || (opts && opts.repeat && ev.name === 'back')) return;
            if (opts) opts.preventDefault();
            f();
        },
        openShortcut: open
    };

    window.__nativeVideo = function (type, d) {
        if (type === 'ended') return stop();
        if (type === 'error') { stop(); return show({ error: d.msg }); }
        if (type === 'state') { video.playing = d.playing; video.buffering = d.buffering; }
        if (type === 'time') { video.pos = d.pos; video.dur = d.dur; }
        if (type === 'tracks') video.audio = d.audio;
        // The menu is rebuilt only when its tracks change: a rebuild drops the focus from its buttons.
        if (overlay === 'info') drawOverlay();
        if (overlay === 'menu' && type === 'tracks') show('menu');
    };

    // Arrow keys move the focus: along the tabs, down the list, through an overlay's buttons.
    document.addEventListener('keydown', function (e) {
        var d = { ArrowLeft: -1, ArrowUp: -1, ArrowRight: 1, ArrowDown: 1 }[e.key];
        if (!d) return;
        e.preventDefault();
        var across = e.key === 'ArrowLeft' || e.key === 'ArrowRight';
        var a = document.activeElement, tabs = buttons('#tabs'), list = buttons('#list');
        var row = overlay ? buttons('#overlay') : !listShown ? [] : tabs.indexOf(a) >= 0 ? tabs : list;
        if (row === tabs && !across) row = d > 0 ? list.slice(0, 1) : [];
        else if (row !== tabs && across) row = [];
        else if (row === list && d < 0 && a === list[0]) row = [document.querySelector('#tabs .active')];
        var i = row.indexOf(a), b = row[i < 0 ? 0 : i + d];
        if (b) b.focus();
    });

    buttons('#tabs').forEach(function (b) { b.onclick = function () { open(b.dataset.section); }; });
    open(B.launchTarget() || 'tv');
})();
