// The client-side trees (ClientSideTree and its subclasses): each item is a div whose id is its
// key; an item's path is the keys from below the root down to it, joined by '/'. Expanding, collapsing
// and paging ask the root's eventURL for the item's children, which replace the item's children.
var cstTimer = null;

function cstItem(element)
{
    while (element != null && element.tagName != 'DIV')
        element = element.parentNode;
    return element;
}

function cstRoot(item)
{
    while (item != null && item.getAttribute('objectType') != 'root')
        item = cstItem(item.parentNode);
    return item;
}

function cstPath(item)
{
    var path = '';
    while (item != null && item.getAttribute('objectType') != 'root')
    {
        path = item.id + '/' + path;
        item = cstItem(item.parentNode);
    }
    return path;
}

// Asks the tree's module for an event on the item; the answer's HTML follows the response mark.
function cstRequest(item, eventName, extra)
{
    var root = cstRoot(item);
    var request = new XMLHttpRequest();
    request.open('GET', root.getAttribute('eventURL') + '&eventName=' + eventName + '&path=' +
        encodeURIComponent(cstPath(item)) + (extra || ''), false);
    request.send(null);
    var text = request.responseText;
    var mark = text.indexOf('<!-- ClientSideTree response -->');
    if (eventName != 'Collapse' && mark < 0)
    {
        alert(cstNotLoggedIn);
        return null;
    }
    return text.substring(mark);
}

// Replaces the item's paging and children with the HTML of the answer.
function cstReplaceChildren(item, html)
{
    for (var i = item.childNodes.length - 1; i >= 0; i--)
    {
        var c = item.childNodes[i];
        if (c.id == 'childrenSpan' || c.id == 'treePaging')
            item.removeChild(c);
    }
    var holder = document.createElement('span');
    holder.innerHTML = html;
    while (holder.firstChild)
        item.appendChild(holder.firstChild);
}

function toggleNode(anchor)
{
    var item = cstItem(anchor);
    var image = anchor.getElementsByTagName('img')[0];
    if (item.getAttribute('cl') == 'true')
    {
        cstRequest(item, 'Collapse');
        cstReplaceChildren(item, '');
        item.removeAttribute('cl');
        image.src = 'images/web/tree/NewPlus.gif';
    }
    else
    {
        var html = cstRequest(item, 'Expand');
        if (html == null)
            return;
        cstReplaceChildren(item, html);
        item.setAttribute('cl', 'true');
        image.src = 'images/web/tree/NewMinus.gif';
    }
}

function changePage(link, page)
{
    var item = cstItem(link.parentNode);
    var html = cstRequest(item, 'ChangePage', '&page=' + page);
    if (html != null)
        cstReplaceChildren(item, html);
}

// Goes to the page the tree's root names with the item's path (the browse path tree).
function navigate(link)
{
    var item = cstItem(link);
    location.href = cstRoot(item).getAttribute('redirectURL') + '&path=' + encodeURIComponent(cstPath(item));
}

// Hands the chosen item to the root's redirectURL (or redirectUrl) with the item's parameters: by
// posting the opener's form parentFormId (which keeps the form's values), or in the opener when
// useParentWindow is true, closing the chooser; else here.
function cstChoose(link, params)
{
    var root = cstRoot(cstItem(link));
    var url = root.getAttribute('redirectURL') || root.getAttribute('redirectUrl');
    url += (url.indexOf('?') < 0 ? '?' : '&') + params;
    var opener = window.opener;
    var formId = root.getAttribute('parentFormId');
    var form = opener != null && formId ? opener.document.forms[formId] : null;
    if (form != null)
    {
        form.action = url;
        form.submit();
        window.close();
    }
    else if (opener != null && root.getAttribute('useParentWindow') == 'true')
    {
        opener.location.href = url;
        window.close();
    }
    else
        location.href = url;
}

function cstParam(item, name, attribute)
{
    var value = item.getAttribute(attribute || name);
    return value == null || value == '' ? '' : '&' + name + '=' + encodeURIComponent(value);
}

// An object store, folder, document or custom object of the selection tree.
function selectItem(link)
{
    var item = cstItem(link);
    cstChoose(link, 'id=' + encodeURIComponent(item.id) + cstParam(item, 'objectType') + cstParam(item, 'objectStoreName') +
        cstParam(item, 'label', 'lbl') + cstParam(item, 'vsId') + cstParam(item, 'majorVersion') + cstParam(item, 'minorVersion') +
        cstParam(item, 'versionStatus') + cstParam(item, 'mimeType'));
}

// A class of the class tree.
function selectClass(link)
{
    var item = cstItem(link);
    cstChoose(link, 'id=' + encodeURIComponent(item.id) + cstParam(item, 'objectStoreName') + cstParam(item, 'label', 'lbl') +
        cstParam(item, 'classSymName', 'name') + '&path=' + encodeURIComponent(cstPath(item).replace(/\/$/, '')));
}

// A value of the choice tree.
function selectChoice(link)
{
    var item = cstItem(link);
    cstChoose(link, 'id=' + encodeURIComponent(item.id) + cstParam(item, 'value') + cstParam(item, 'label', 'lbl'));
}

// The browse path tree: shown below the path when the path is clicked.
function showTreeModule(event)
{
    var tree = document.getElementById('treeModuleObject');
    if (tree == null)
        return true;
    tree.style.position = 'absolute';
    tree.style.left = (event.pageX != null ? event.pageX : event.clientX) + 'px';
    tree.style.top = (event.pageY != null ? event.pageY : event.clientY) + 'px';
    tree.style.display = 'block';
    if (event.stopPropagation)
        event.stopPropagation();
    return false;
}

function startimeout(tree)
{
    clearTimeout(cstTimer);
    cstTimer = setTimeout(function() { tree.style.display = 'none'; }, 1000);
}

function cleartimeout(tree)
{
    clearTimeout(cstTimer);
}
