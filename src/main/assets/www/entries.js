// The page's lists. Put your own entries here. TV and Radio entries: name, url, hls (true for an HLS
// playlist), referer and ua (sent with the stream's requests; "" for none / the default agent).
// Web entries: name and url (http or https), opened in the TV web browser.
window.ENTRIES = {
    tv: [
        { name: 'Big Buck Bunny (HLS test stream)', url: 'https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8', hls: true, referer: '', ua: '' },
        { name: 'Bip Bop (HLS example)', url: 'https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8', hls: true, referer: '', ua: '' }
    ],
    radio: [
        { name: 'FIP', url: 'https://icecast.radiofrance.fr/fip-midfi.mp3', hls: false, referer: '', ua: '' },
        { name: 'SomaFM Groove Salad', url: 'https://ice1.somafm.com/groovesalad-128-mp3', hls: false, referer: '', ua: '' }
    ],
    web: [
        { name: 'Wikipedia', url: 'https://www.wikipedia.org/' },
        { name: 'OpenStreetMap', url: 'https://www.openstreetmap.org/' }
    ]
};
