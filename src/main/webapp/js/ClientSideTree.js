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

function selectItem(link)
{
    navigate(link);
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
