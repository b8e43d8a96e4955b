// The controls of a child document's relationship (ComponentRelationshipPropertiesInfoPage: Add, Insert
// and Modify Child). A Document child links to a version (linkTo: 0 that version, 1 the released, 2 the
// current one), may bind the label of a released or current version (labelCheckbox, bindingLabel) and
// may be deleted with its parent (cascadeDelete); an External File child has its address alone. Each
// choice has its own Prevent Delete list (docPreventDeleteDiv, uriPreventDeleteDiv).

// Document: the version, label and delete settings of a document child.
function selectDocumentType()
{
    document.getElementById('linkTo').disabled = false;
    document.getElementById('cascadeDelete').disabled = false;
    document.getElementById('docPreventDeleteDiv').style.display = 'block';
    document.getElementById('uriPreventDeleteDiv').style.display = 'none';
    selectVersionType();
}

// External File: none of a document child's settings.
function selectURIType()
{
    document.getElementById('linkTo').disabled = true;
    document.getElementById('cascadeDelete').disabled = true;
    document.getElementById('docPreventDeleteDiv').style.display = 'none';
    document.getElementById('uriPreventDeleteDiv').style.display = 'block';
    setLabelBinding(false);
}

// Link To: a label is bound only to the released or the current version.
function selectVersionType()
{
    var linkTo = document.getElementById('linkTo');
    setLabelBinding(!linkTo.disabled && linkTo.value != '0');
}

// Keeps the check box's own choice (isChecked), which it shows again when the label can be bound.
function setLabelCheckboxAttribute()
{
    var box = document.getElementById('labelCheckbox');
    box.setAttribute('isChecked', box.checked ? 'checked' : '');
}

// Switches the label binding on, with the check box's choice and the label's value, or off and empty.
function setLabelBinding(on)
{
    var box = document.getElementById('labelCheckbox');
    if (box != null)
    {
        box.disabled = !on;
        box.checked = on && box.getAttribute('isChecked') == 'checked';
    }
    var label = document.getElementById('bindingLabel');
    if (label != null)
    {
        label.disabled = !on;
        label.value = on ? label.getAttribute('bindingLabel') : '';
    }
    var select = document.getElementById('selectValueSpan');
    if (select != null)
        select.style.display = on ? 'inline' : 'none';
}
