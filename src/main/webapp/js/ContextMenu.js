// The Actions, context and multi-select menus (ContextMenu, MultiSelectMenu): the server writes one
// table row per action (its url and popup settings as attributes); showContextMenu shows the rows of
// the actions available on an object, go() opens the chosen action with the object's values filled
// in, goMultiSelect() posts the checked items with the chosen action.
var cmParams = null;
var cmForm = null;
var cmTimer = null;

function cmHideAll()
{
    var spans = document.getElementsByTagName('span');
    for (var i = 0; i < spans.length; i++)
        if (spans[i].className == 'contextMenu')
            spans[i].style.display = 'none';
}

function cmShowAt(menu, x, y)
{
    menu.style.position = 'absolute';
    menu.style.left = x + 'px';
    menu.style.top = y + 'px';
    menu.style.display = 'block';
}

function cmPageX(event) { return event.pageX != null ? event.pageX : event.clientX + document.body.scrollLeft; }
function cmPageY(event) { return event.pageY != null ? event.pageY : event.clientY + document.body.scrollTop; }

// Shows the menu of an object; actions is [available ids, multi-select ids] or the key of such a
// list that the page keeps in document[key].
function showContextMenu(event, element, params, actions)
{
    if (typeof(actions) == 'string')
        actions = document[actions];
    var available = actions ? actions[0] : [];
    var menu = document.getElementById('menuObject');
    if (menu == null)
        return true;
    cmHideAll();
    cmParams = params;
    var shown = 0;
    var rows = document.getElementsByTagName('tr');
    for (var i = 0; i < rows.length; i++)
    {
        var id = rows[i].id;
        if (id.indexOf('action_') != 0)
            continue;
        var on = false;
        for (var j = 0; j < available.length; j++)
            if (available[j] == id.substring(7))
                on = true;
        rows[i].style.display = on ? '' : 'none';
        if (on && rows[i].parentNode.parentNode.id == 'menuObject_table')
            shown++;
    }
    if (shown == 0)
    {
        alert(wsNoActionsError);
        return false;
    }
    cmShowAt(menu, cmPageX(event), cmPageY(event));
    if (event.stopPropagation)
        event.stopPropagation();
    return false;
}

// The page's URL with its window id: where an action returns to.
function cmReturnUrl()
{
    var url = cmBaseURL;
    return url + (url.indexOf('?') < 0 ? '?' : '&') + cmWindowId;
}

// Opens the action of a menu row for the object whose menu is shown.
function go(row)
{
    var url = row.getAttribute('url');
    cmHideAll();
    if (url == null || url == 'null')
        return;
    for (var key in cmParams)
        url = url.split(key).join(cmParams[key] == 'null' ? '' : encodeURIComponent(cmParams[key]).replace(/%7E/g, '~'));
    var popup = row.getAttribute('popup') == 'true';
    var back = popup ? cmPopupBaseURL + encodeURIComponent(cmReturnUrl()) : cmReturnUrl();
    url = url.split('{RETURN_URL}').join(encodeURIComponent(back));
    url = url.split('{TARGET_URL}').join(encodeURIComponent(back));
    url = url.split('{FOLDER_ID}').join(cmFolderId == null ? '' : encodeURIComponent(cmFolderId));
    url = url.split('{TIME_ZONE}').join('');
    if (row.getAttribute('requestWindowId') == 'true' && !popup)
        url += (url.indexOf('?') < 0 ? '?' : '&') + cmWindowId;
    if (popup)
    {
        url += (url.indexOf('?') < 0 ? '?' : '&') + 'windowIdMode=CREATE_POPUP';
        window.open(url, 'action_' + row.id, 'width=' + row.getAttribute('popupWidth') + ',height=' +
            row.getAttribute('popupHeight') + ',resizable=yes,scrollbars=yes');
    }
    else
        location.href = url;
}

// Shows the multi-select menu below the link, when an item of the link's form is checked: the actions
// every checked item takes, the multi-select ids of its check box's actions ([available ids, multi-select ids]).
function showMultiSelectMenu(event, link)
{
    var form = link;
    while (form != null && form.tagName != 'FORM')
        form = form.parentNode;
    var checked = false;
    var lists = [];
    var boxes = form ? form.getElementsByTagName('input') : [];
    for (var i = 0; i < boxes.length; i++)
        if (boxes[i].name == 'selectCheckBox' && boxes[i].checked)
        {
            checked = true;
            if (boxes[i].getAttribute('actions'))
                lists.push(JSON.parse(boxes[i].getAttribute('actions').replace(/'/g, '"'))[1]);
        }
    if (!checked)
    {
        alert(wsNoItemsChecked);
        return false;
    }
    var menu = document.getElementById('multiSelectMenu');
    if (menu == null)
        return false;
    var rows = menu.getElementsByTagName('tr');
    var shown = 0;
    for (var i = 0; i < rows.length; i++)
    {
        var on = true;
        for (var j = 0; j < lists.length; j++)
            if (lists[j].indexOf(rows[i].getAttribute('actionId')) < 0)
                on = false;
        rows[i].style.display = on ? '' : 'none';
        if (on)
            shown++;
    }
    if (shown == 0)
    {
        alert(wsNoActionsError);
        return false;
    }
    cmHideAll();
    cmForm = form;
    cmShowAt(menu, cmPageX(event), cmPageY(event));
    if (event.stopPropagation)
        event.stopPropagation();
    return false;
}

// Posts the checked items with the action of the row.
function goMultiSelect(row)
{
    cmHideAll();
    cmForm.multiSelectAction.value = row.getAttribute('actionId');
    cmForm.submit();
}

function mouseOverAction(row, isRoot)
{
    row.className = 'contextMenuSelected';
}

function mouseOutAction(row)
{
    row.className = '';
}

// Shows the submenu of a row beside it.
function mouseOverSubmenu(event, row, actionId)
{
    row.className = 'contextMenuSelected';
    var sub = document.getElementById(actionId);
    if (sub == null)
        return;
    var menu = row.parentNode;
    while (menu.tagName != 'SPAN')
        menu = menu.parentNode;
    cmShowAt(sub, menu.offsetLeft + menu.offsetWidth, menu.offsetTop + row.offsetTop);
}

function mouseOutSubmenu(row)
{
    row.className = '';
}

function starTimeOutCM(menu)
{
    clearTimeout(cmTimer);
    cmTimer = setTimeout(cmHideAll, 1000);
}

function clearTimeOutCM(menu)
{
    clearTimeout(cmTimer);
}

function hidemenu(menu)
{
    menu.style.display = 'none';
}

document.onclick = cmHideAll;
