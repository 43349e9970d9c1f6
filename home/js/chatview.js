// Chat view page. Java appends the posts (addLine) and runs the functions below; the page calls
// Java back through window.app (Chat.JavaApplication), which Java sets once the page has loaded.

var closedCopy = false;  // true while the room does not allow logging: copying is blocked
var stopGifs = false;    // true: GIFs in new posts show only their first frame
var tempFreeze = false;  // true while the user has scrolled up to read older posts
var frozen = false;      // true while "Freeze chat" is on
var lastTop = 0;         // scroll position seen by the last scroll event

// Appends a post and follows it unless the view is frozen
function addLine(html) {
    var line = $($.parseHTML(html)).appendTo(document.body);
    if (stopGifs) line.find('img').each(stillGif);
    pageScroll();
}

// A loaded GIF is replaced by a canvas with its first frame (the src stays as an attribute)
function stillGif() {
    if (/\.gif/i.test(this.src)) $(this).one('load', function () {
        var c = $('<canvas>').attr({ width: this.width, height: this.height, title: this.title, src: this.src })[0];
        c.getContext('2d').drawImage(this, 0, 0, c.width, c.height);
        $(this).replaceWith(c);
    });
}

function pageScroll() {
    if (!frozen && !tempFreeze) scrolltobottom();
}

function scrolltobottom() {
    window.scrollTo(0, document.body.scrollHeight);
}

function ScrollOff() {
    frozen = true;
}

function ScrollOn() {
    frozen = tempFreeze = false;
    scrolltobottom();
}

function freezeChat(on) {
    on ? ScrollOff() : ScrollOn();
}

// A wheel turn upwards pauses following new posts
function MouseWheel(dy, dx) {
    if (dy > 0) tempFreeze = true;
}

// Scrolling up pauses following new posts; coming back to the bottom resumes it
$(window).on('scroll', function () {
    var top = window.scrollY;
    tempFreeze = top + window.innerHeight < document.body.scrollHeight - 2 && (tempFreeze || top < lastTop);
    lastTop = top;
});

// The posts of a user (class from Utils.getValidID), or only the one numbered line
function posts(id, line) {
    return $(document.getElementsByClassName('post ' + id + (line ? ' l' + line : '')));
}

// Link of a post's close button
function ftHidePost(id, line) {
    window.app && app.hidePost(id, line);
}

// Hides a post behind html, a link that runs ftShow
function hidePost(id, line, html) {
    posts(id, line).children().hide().end().append(html);
}

function hideFromView(id, line, html) {
    hidePost(id, line, html);
}

function ftShow(id, line) {
    posts(id, line).children('#link').remove().end().children().show();
}

function replacePost(id, line, html) {
    posts(id, line).html(html);
}

function replaceAllPosts(id, html) {
    posts(id).html(html);
}

// Voice post line: duration cell td#d, progress div.bar
function voice(id) {
    return $('div.l' + id).has('table.play');
}

function voiceduration(id, text) {
    voice(id).find('td#d').text(text);
}

function voiceprogress(id, part) {
    voice(id).find('div.bar').css('width', part * 100 + '%');
}

function voiceplay(id) {
    voice(id).addClass('playing');
}

function voicestop(id) {
    voice(id).removeClass('playing');
}

function voicequeue(id) {
    voice(id).addClass('queued');
}

function voicequeueremove(id) {
    voice(id).removeClass('queued');
}

function gethtml() {
    return document.body.innerHTML;
}

// Java clears the view with setcurline(' ')
function setcurline(html) {
    document.body.innerHTML = html;
}

function getSelectedhtml() {
    var s = getSelection();
    return closedCopy || !s.rangeCount ? '' : $('<div>').append(s.getRangeAt(0).cloneContents()).html();
}

function setBackgroundColor(color) {
    document.body.style.backgroundColor = color;
}

// Swaps the room theme (the first stylesheet of the page)
function loadCSS(url) {
    $('link').first().attr('href', url);
}

// Forces WebKit to lay out and paint the page again
function repaint() {
    document.body.style.display = 'none';
    void document.body.offsetHeight;
    document.body.style.display = '';
}

// Nothing to do: WebKit's own double click (word selection) is kept
function MessageDoubleClicked() {
}

// Links go to Java (room, list, file, audio and web links); javascript: links run here
$(document).on('click', 'a[href]', function (e) {
    var href = this.getAttribute('href');
    if (/^\s*javascript:/i.test(href)) return;
    e.preventDefault();
    window.app && app.click(href);
});

$(document).on('copy', function (e) {
    if (closedCopy) e.preventDefault();
});
