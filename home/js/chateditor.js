// Editor page: the body is the line being typed. Java runs the functions below; keys and pastes
// are checked by Java through window.app (Chat.JavaApplicationEdit), set once the page has loaded.

var closepaste = false;  // set by Java: true when its last check refused the text
var savedSize = 16, savedBold = 200, savedStyle = 'normal', savedcolor = '';  // set by Java for SetInitialFont

// The line to send, wrapped in the editor's font. The editor is emptied for the next line, before
// Java puts a whisper-lock prefix back with setcurline.
function gethtml() {
    var b = document.body, st = b.style;
    var html = $('<span>').css({ fontSize: st.fontSize, fontWeight: st.fontWeight, fontStyle: st.fontStyle, color: st.color })
        .html(b.innerHTML).prop('outerHTML');
    b.innerHTML = '';
    return html;
}

function getcurline() {
    return document.body.innerHTML;
}

function setcurline(html) {
    document.body.innerHTML = html;
}

function cursorAtEnd() {
    var r = document.createRange();
    r.selectNodeContents(document.body);
    r.collapse(false);
    getSelection().removeAllRanges();
    getSelection().addRange(r);
}

function focusFix() {
    document.body.focus();
    if (!getSelection().rangeCount) cursorAtEnd();
}

function isSelected() {
    return !getSelection().isCollapsed;
}

function getSelectedhtml() {
    var s = getSelection();
    return s.rangeCount ? $('<div>').append(s.getRangeAt(0).cloneContents()).html() : '';
}

// Inserts html at the caret (at the end when the editor has none)
function insertHTML(html) {
    if (!getSelection().rangeCount) cursorAtEnd();
    return document.execCommand('insertHTML', false, html);
}

function addImage(html) {
    insertHTML(html);
}

// A picture linked to app.captureImage; put in as a node, as insertHTML drops javascript: links
function addImageLink(img, link, name) {
    if (!getSelection().rangeCount) cursorAtEnd();
    var r = getSelection().getRangeAt(0);
    r.deleteContents();
    r.insertNode($('<a href="' + link + '" title="' + name + '">' + img + '</a>')[0]);
    r.collapse(false);
    getSelection().removeAllRanges();
    getSelection().addRange(r);
}

// Replaces old (any case, outer spaces ignored) when it is the text just before the caret
function chatReplace(old, html) {
    var s = getSelection();
    old = old.trim();
    if (!old || !s.rangeCount) return false;
    for (var i = 0; i < old.length; i++) s.modify('extend', 'backward', 'character');
    if (s.toString().toLowerCase() == old.toLowerCase()) return insertHTML(html);
    s.collapseToEnd();
    return false;
}

// The key that completed word is not typed yet, so the word may lack its last character
function chatImageReplace(word, html) {
    return chatReplace(word, html) || chatReplace(word.slice(0, -1), html);
}

// Styles the selected text, or with nothing selected the whole line (the default font)
function setStyle(prop, value) {
    if (!isSelected()) return $(document.body).css(prop, value);
    var r = getSelection().getRangeAt(0), span = $('<span>').css(prop, value)[0];
    span.appendChild(r.extractContents());
    r.insertNode(span);
    getSelection().selectAllChildren(span);
}

function SetFontSize(size) {
    setStyle('font-size', size + 'px');
}

function SetFontBold(weight) {
    setStyle('font-weight', weight);
}

function SetFontStyle(style) {
    setStyle('font-style', style);
}

function SetFontColor(color) {
    setStyle('color', color);
}

// Colour picker value as rrggbb
function foreColor(hex) {
    SetFontColor('#' + hex);
}

// Gives each selected character its own colour of the rainbow
function SetRainbow() {
    var r = getSelection().getRangeAt(0), chars = Array.from(r.toString()), span = $('<span>');
    chars.forEach(function (c, i) {
        $('<span>').text(c).css('color', 'hsl(' + Math.round(300 * i / chars.length) + ',100%,45%)').appendTo(span);
    });
    r.deleteContents();
    r.insertNode(span[0]);
}

function SetInitialFont() {
    $(document.body).css({ fontSize: savedSize + 'px', fontWeight: savedBold, fontStyle: savedStyle, color: savedcolor });
}

function setBackgroundColor(color) {
    document.body.style.backgroundColor = color;
}

// Swaps the room theme (the first stylesheet of the page)
function loadCSS(url) {
    $('link').first().attr('href', url);
}

// Nothing to do: WebKit's own double click (word selection) is kept
function EditorDoubleClicked() {
}

// Enter sends the line, Shift+Enter breaks it; Tab is Java's (nick completion), so the focus stays
// here; Java may refuse a key (true = consumed)
$(document).on('keydown', function (e) {
    if (window.app && app.checkspecial(document.body.innerHTML, e.keyCode)) return false;
    if (e.keyCode == 9 && !e.ctrlKey) e.preventDefault();
    if (e.keyCode == 13) {
        e.shiftKey ? document.execCommand('insertLineBreak') : window.app && app.sendtext();
        return false;
    }
}).on('keypress', function (e) {
    if (window.app && app.checktext(document.body.innerHTML, String.fromCharCode(e.charCode))) return false;
}).on('paste', function (e) {
    if (window.app && app.checkclipboard(document.body.innerHTML)) return false;
});
