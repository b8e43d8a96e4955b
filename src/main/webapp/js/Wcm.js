// Helpers of every page (WcmWorkplaceHeader): the help window and pop-up windows.
function openHelpWindow(url)
{
    window.open(url, 'help', 'width=800,height=600,resizable=yes,scrollbars=yes');
}

// Opens a window of the given size; the position arguments are accepted and left to the browser.
function createNewWindow(url, name, toolbar, menubar, scrollbars, resizable, width, height, x, y, status)
{
    return window.open(url, name, 'toolbar=' + toolbar + ',menubar=' + menubar + ',scrollbars=' + scrollbars +
        ',resizable=' + resizable + ',status=' + status + ',width=' + width + ',height=' + height);
}

// As createNewWindow, with the status bar switch before the size (WcmController.openPopup).
function createWindowEx(url, name, toolbar, menubar, scrollbars, resizable, status, width, height, x, y, focus)
{
    return createNewWindow(url, name, toolbar, menubar, scrollbars, resizable, width, height, x, y, status);
}

// Opens the tracker of a work item (the milestone page the Tasks tracker opens) in a window of the given size.
function displayTrackerAssignment(queueName, wobNum, width, height)
{
    createNewWindow('properties/WcmMoreMilestone.jsp?windowIdMode=CREATE_POPUP&queueName=' + encodeURIComponent(queueName) +
        '&wobNum=' + encodeURIComponent(wobNum), 'tracker', 'no', 'no', 'yes', 'yes', width, height, 'center', 'middle', 'no');
}
