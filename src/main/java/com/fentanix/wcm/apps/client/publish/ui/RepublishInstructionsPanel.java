/*
 * Swing tab panel that edits a publish template's republish options: how versionable and
 * non-versionable documents are republished, where properties and security come from, and which
 * event action republish uses. setData copies numeric codes from the data's content converter onto
 * radio buttons and attaches the panel as that data's listener. applyChanges later writes the
 * selected buttons back as the same codes. The chosen event action lives in selectedEventAction,
 * which the panel and its inner button model share; the model opens a chooser dialog before the
 * specific-action option can be selected. configureComponents runs again after each change so the
 * browse button and the action name text follow the selected option.
 */
package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.EventAction;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.List;

/**
 * Republish Instructions input panel.
 */
public class RepublishInstructionsPanel extends PublishAuthPanel
    implements java.awt.event.ActionListener, PublishAuthDataListener {

    /**
     * The controller supplies the parent frame that owns the dialogs and takes focus back after
     * actions; it is stored before the widgets are built.
     */
    RepublishInstructionsPanel(PublishAuthController controller) {
        this.controller = controller;

        initComponents();
    }

    private RepublishInstructionsPanel() {
    }

    /**
     * Configure the tab using specified data.
     *
     * @param data
     *            PublishAuthData
     */
    void setData(PublishAuthData data) {
        tempTrace("RepublishInstructionsPanel.setData() called");

        // The library is checked first. When the incoming library id differs from the cached one,
        // ignoring case, the cached library and the selected event action are both cleared. Ids
        // "ABC" and "abc" compare as equal, so the old library object is kept and nothing is
        // cleared.
        if (data.getLibrary() != null) {
            if (currentLibrary != null
                && currentLibrary.getId().compareToIgnoreCase(data.getLibrary()
                    .getId()) != 0) {
                // the current publish library has changed.
                // invalidate selected Event Action without prompting a
                // choose dialog.
                invalidateCurrentLibrary();
            }
        }
        else {
            // The new data has no library, so both cached values are dropped and the adopt step
            // below leaves currentLibrary null.
            invalidateCurrentLibrary();
        }

        // The event action gets the same treatment, compared by name through
        // WcmString.compareIgnoreCase. This runs after the library step, so after a library change
        // selectedEventAction is already null and no comparison happens.
        if (data.getRepublishEventAction() != null) {
            if (selectedEventAction != null
                && WcmString.compareIgnoreCase(selectedEventAction.getName(),
                    data.getRepublishEventAction().getName()) != 0) {
                // event action has changed.
                // invalidate selected Event Action without prompting a choose
                // dialog.
                invalidateSelectedEventAction();
            }
        }
        else {
            // The data carries no republish event action, so any earlier selection and its
            // displayed name are cleared.
            invalidateSelectedEventAction();
        }

        // A value is adopted only into an empty cache. A matching library keeps the earlier
        // object; a changed or first library is taken from the data. Example: cached id A, new id
        // B: the step above nulls the cache and this line stores B.
        if (currentLibrary == null && data.getLibrary() != null) {
            currentLibrary = data.getLibrary();
        }

        // Invalidation only cleared the field, so the data's own republish event action is still
        // taken here after a library change. A new library that arrives with a stored action
        // therefore shows that action.
        if (selectedEventAction == null && data.getRepublishEventAction() != null) {
            selectedEventAction = data.getRepublishEventAction();
        }

        // The panel detaches from the previous data before attaching to the new one, so it listens
        // to at most one object. Passing the same object again removes and re-adds it, leaving one
        // registration. this.data is replaced before the buttons are loaded, because the event
        // action model reads it.
        if (this.data != null) {
            this.data.removePublishAuthDataListener(this);
        }
        data.addPublishAuthDataListener(this);
        this.data = data;

        // Each group below maps one converter code to one button. A code outside the listed values
        // selects nothing, and the group keeps whatever it had. For the versionable group, 0 picks
        // version-and-keep, 1 version-and-remove, 2 add-and-keep and 3 add-and-remove, the same
        // values applyChanges casts back.
        PublishTemplateContentConverter converter = data
            .getContentConverter();
        if (converter.getVersionableRepublishType() == 0) {
            setButtonSelectedDisarmModifiedFire(optionVersionAndKeepBtn, true);
        }

        else if (converter.getVersionableRepublishType() == 1) {
            setButtonSelectedDisarmModifiedFire(optionVersionAndRemoveBtn, true);
        }

        else if (converter.getVersionableRepublishType() == 2) {
            setButtonSelectedDisarmModifiedFire(optionVersAddAndKeepBtn, true);
        }

        else if (converter.getVersionableRepublishType() == 3) {
            setButtonSelectedDisarmModifiedFire(optionVersAddAndRemoveBtn, true);
        }

        // The non-versionable group recognises only codes 2 and 3, the two values applyChanges
        // writes for its buttons.
        if (converter.getNonversionableRepublishType() == 2) {
            setButtonSelectedDisarmModifiedFire(optionNonVersAddAndKeepBtn, true);
        }

        else if (converter.getNonversionableRepublishType() == 3) {
            setButtonSelectedDisarmModifiedFire(optionNonVersAddAndRemoveBtn, true);
        }

        // For both properties and security, code 3 maps to the destination-document button and
        // code 5 to the publish-instructions button.
        if (converter.getRepublishApplyPropertiesFrom() == 3) {
            setButtonSelectedDisarmModifiedFire(optionApplyPropsUsingDestDocBtn, true);
        }

        else if (converter.getRepublishApplyPropertiesFrom() == 5) {
            setButtonSelectedDisarmModifiedFire(optionApplyPropsUsingPubInstrBtn, true);
        }

        if (converter.getRepublishApplySecurityFrom() == 3) {
            setButtonSelectedDisarmModifiedFire(optionApplySecUsingDestDocBtn, true);
        }

        else if (converter.getRepublishApplySecurityFrom() == 5) {
            setButtonSelectedDisarmModifiedFire(optionApplySecUsingPubInstrBtn, true);
        }

        // Event action source: 0 is same-as-publish, 2 is a specific action and 1 is none. The
        // branch order differs from the numeric order, but each code still reaches exactly one
        // button.
        if (converter.getRepublishEventActionFrom() == 0) {
            setButtonSelectedDisarmModifiedFire(optionRepubEventActionFromPubBtn, true);
        }

        else if (converter.getRepublishEventActionFrom() == 2) {
            setButtonSelectedDisarmModifiedFire(optionRepubEventActionBtn, true);
        }

        else if (converter.getRepublishEventActionFrom() == 1) {
            setButtonSelectedDisarmModifiedFire(optionRepubEventActionNoneBtn, true);
        }

        // This runs last so the browse button and text field reflect both the event action button
        // chosen above and the selectedEventAction resolved earlier.
        configureComponents();
    }

    /**
     * Writes each radio group's selection to the converter as the codes setData reads. A load
     * followed by an apply with no clicks therefore writes back the loaded codes for every group
     * whose code had a matching button. A group with no selected button leaves its converter field
     * untouched. successful never changes, so the result is always true.
     */
    public boolean applyChanges() {
        tempTrace("RepublishInstructionsPanel.applyChanges() called.");
        boolean successful = true;
        PublishTemplateContentConverter converter = data
            .getContentConverter();

        // 1. set Conversion Class Public properties
        if (optionVersionAndKeepBtn.isSelected()) {
            // versioned, keep
            converter
                .setVersionableRepublishType((short) 0);

        }

        else if (optionVersionAndRemoveBtn.isSelected()) {
            // versioned, delete
            converter
                .setVersionableRepublishType((short) 1);
        }

        else if (optionVersAddAndKeepBtn.isSelected()) {
            // version add and keep
            converter
                .setVersionableRepublishType((short) 2);

        }

        else if (optionVersAddAndRemoveBtn.isSelected()) {
            // versioned add and delete
            converter
                .setVersionableRepublishType((short) 3);
        }

        // The non-versionable codes 2 and 3, the properties codes 3 and 5 and the security codes 3
        // and 5 below are written exactly as setData reads them.
        if (optionNonVersAddAndKeepBtn.isSelected()) {
            // add and keep
            converter
                .setNonversionableRepublishType((short) 2);

        }

        else if (optionNonVersAddAndRemoveBtn.isSelected()) {
            // add and delete
            converter
                .setNonversionableRepublishType((short) 3);
        }

        if (optionApplyPropsUsingDestDocBtn.isSelected()) {
            // apply props from destination doc
            converter
                .setRepublishApplyPropertiesFrom((short) 3);

        }

        else if (optionApplyPropsUsingPubInstrBtn.isSelected()) {
            // apply props from publish instructions
            converter
                .setRepublishApplyPropertiesFrom((short) 5);
        }

        if (optionApplySecUsingDestDocBtn.isSelected()) {
            // apply security from destination doc
            converter
                .setRepublishApplySecurityFrom((short) 3);

        }

        else if (optionApplySecUsingPubInstrBtn.isSelected()) {
            // apply security from publish instructions
            converter
                .setRepublishApplySecurityFrom((short) 5);
        }

        // Besides the source code, each event action branch also sets the converter's class key.
        // For a specific action, the current key is read first and its isNameOrId flag chooses the
        // form: false writes the action id with false, true writes the name with true. The stored
        // key therefore keeps the form it already had.
        if (optionRepubEventActionFromPubBtn.isSelected()) {
            // republish using same event action as in publish instructions
            converter
                .setRepublishEventActionFrom((short) 0);
            // Same-as-publish sends a null key with false, unlike the empty name with true that
            // the no-action branch sends.
            converter.setRepubEventActionClassKey(null, false);

        }

        else if (optionRepubEventActionNoneBtn.isSelected()) {
            // republish with no event action
            converter
                .setRepublishEventActionFrom((short) 1);
            // setting to empty one means "republish using no event action".
            converter.setRepubEventActionClassKey("", true);
        }

        else if (optionRepubEventActionBtn.isSelected()) {
            // republish using specific Republish Event Action
            converter
                .setRepublishEventActionFrom((short) 2);
            // even though the eventActionID or eventActionName hasn't
            // necessarily changed, it's ok to always set it here.
            if (selectedEventAction != null
                && !converter.getRepubEventActionClassKey(null).isNameOrId) {
                // set by ID
                converter.setRepubEventActionClassKey(selectedEventAction.getId(),
                    false);
            } else if (selectedEventAction != null) {
                // set by name
                converter.setRepubEventActionClassKey(selectedEventAction.getName(),
                    true);
            }

            // now apply to PublishAuthData as well
            if (selectedEventAction != null) {
                // The chosen action is also pushed into the shared data. When no action is chosen,
                // the else branch clears it in the data while the converter key is left as it was.
                data.setRepublishEventAction(selectedEventAction);
            }

            else {
                data.setRepublishEventAction(null);
            }
        }

        return successful;
    }

    /**
     * Processes UI actions.
     *
     * @param evt
     *            Action event.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt) {
        // The source is routed by identity against the button fields, so only this panel's own
        // widgets take either branch.
        java.lang.Object evtSrc = evt.getSource();

        if (evtSrc == optionVersionAndKeepBtn
            || evtSrc == optionVersionAndRemoveBtn
            || evtSrc == optionVersAddAndKeepBtn
            || evtSrc == optionVersAddAndRemoveBtn
            || evtSrc == optionNonVersAddAndKeepBtn
            || evtSrc == optionNonVersAddAndRemoveBtn
            || evtSrc == optionApplyPropsUsingDestDocBtn
            || evtSrc == optionApplyPropsUsingPubInstrBtn
            || evtSrc == optionApplySecUsingDestDocBtn
            || evtSrc == optionApplySecUsingPubInstrBtn
            || evtSrc == optionRepubEventActionBtn
            || evtSrc == optionRepubEventActionFromPubBtn
            || evtSrc == optionRepubEventActionNoneBtn) {
            // Every radio button, including the specific-action one, marks the panel modified and
            // then refreshes the browse button, which is enabled only while the specific-action
            // option is selected.
            fireModified();
            configureComponents();
        }
        else if (evtSrc == eventActionBrowseBtn) {
            // The browse button runs the chooser flow, which can also switch the event action
            // group to the specific option.
            performChooseEventAction();
        }
        // This runs after every action event, whatever its source, and hands focus to the
        // controller's frame when there is one.
        java.awt.Frame parentFrame = controller.getParentFrame();
        if (parentFrame != null) {
            parentFrame.requestFocus();
        }
    }

    /**
     * Choose Event Action. Note that this is called when "Choose" button is
     * pressed.
     */
    private void performChooseEventAction() {
        // The list is fetched from the data on every press and kept in the eventActions field. A
        // null list and an empty list both take the error branch.
        eventActions = data.getEventActions();
        if (eventActions != null && eventActions.size() > 0) {
            ChooseEventActionDlg dlg = new ChooseEventActionDlg(
                controller.getParentFrame(),
                PublishAuthResource.s_chooseEventActionTitle,
                eventActions);
            dlg.show();
            // Only status 0 applies the choice. Any other status leaves selectedEventAction, the
            // radio buttons and the data unchanged.
            if (dlg.getStatus() == 0) {
                selectedEventAction = dlg.getEventAction();
                // changing event action means that "use event action" must
                // be also set.
                if (!useEventActionButtonModel.isSelected()) {
                    // setSelectedDirect calls the toggle model's own setSelected between the
                    // disarm and arm calls, skipping the prompting override, so choosing here does
                    // not start a second chooser.
                    useEventActionButtonModel.setSelectedDirect(true);
                }

                // The data is updated after the local field, so both hold the same action before
                // configureComponents shows its name.
                data.setRepublishEventAction(selectedEventAction);

                configureComponents();
                fireModified();
            }

        }

        else {
            // With nothing to pick from, the browse button is disabled and stays off until
            // configureComponents next enables it.
            eventActionBrowseBtn.setEnabled(false);
            javax.swing.JOptionPane.showMessageDialog(
                controller.getParentFrame(),
                PublishAuthResource.s_noEventActionsMsg,
                PublishAuthResource.s_publishAuthTitle,
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reconfigure the controls based on new data.
     */
    private void configureComponents() {
        // Only the specific-action option enables browsing and refreshes the text. For the other
        // two options the field keeps whatever it last showed; only invalidateSelectedEventAction
        // blanks it.
        if (optionRepubEventActionBtn.isSelected()) {
            // enable all components
            eventActionBrowseBtn.setEnabled(true);

            if (selectedEventAction != null) {
                eventActionText.setText(selectedEventAction.getName());
                // Moving the caret to 0 makes a name longer than the 40-column field show from its
                // start.
                eventActionText.setCaretPosition(0);
            }

            else {
                // With no chosen action, the field is blanked so no stale name sits beside an
                // enabled browse button.
                eventActionText.setText("");
            }
        }

        else {
            eventActionBrowseBtn.setEnabled(false);
        }
    }

    /**
     * Respond to data changes.
     *
     * @param e
     *            PublishAuthDataEvent.
     */
    public void dataChanged(PublishAuthDataEvent e) {
        // Events whose source is not the currently attached data are ignored.
        if (e.getSource() == data) {
            // library changed
            if ((e.getType() & 0x10) != 0) {
                // The type is masked with 0x10 alone, so other bits may be set alongside it. The
                // check then repeats setData's rule: a case-insensitive id change, or a missing
                // library, clears the cached library and the selected event action.
                if (data.getLibrary() != null) {
                    if (currentLibrary != null
                        && currentLibrary.getId().compareToIgnoreCase(data
                            .getLibrary().getId()) != 0) {
                        // the current publish library has changed.
                        // invalidate data for current Library without prompting
                        // a choose
                        // dialog.
                        invalidateCurrentLibrary();
                    }
                }
                else {
                    invalidateCurrentLibrary();
                }

                // A null cache here means no library was cached before or one was just cleared. In
                // either case the event action source button is reset to same-as-publish before
                // the new library is adopted.
                if (currentLibrary == null) {
                    // need to set proper default for Republish Event Action
                    setButtonSelectedDisarmModifiedFire(optionRepubEventActionFromPubBtn, true);
                }

                // The library is adopted only after the reset test. Swapping these two steps would
                // make currentLibrary non-null and skip the reset on a library change.
                if (currentLibrary == null && data.getLibrary() != null) {
                    currentLibrary = data.getLibrary();
                }
            }

            // This runs for every event from the attached data, whatever its type bits, so the
            // browse button and text follow the current selection.
            configureComponents();
        }
    }

    /**
     * Access to the controlled data.
     *
     * @return PublishAuthData
     */
    protected PublishAuthData getData() {
        // Returns the object setData last attached, or null before the first setData call.
        return data;
    }

    /**
     * Each radio button is built the same way: a label from PublishAuthResource, this panel as
     * action listener, top and bottom margins cut to 1 while the look-and-feel's left and right
     * margins are kept, and membership in its section's ButtonGroup so at most one option per
     * section is selected. All sections are then laid out in a single GridBagLayout column, rows 0
     * to 20.
     */
    private void initComponents() {
        tempTrace("Entering initComponents");
        // <editor-fold defaultstate="collapsed"
        // desc="Initialize Swing Components">
        java.awt.GridBagConstraints gridBagConstraints;

        java.awt.Insets margin;
        setLayout(new java.awt.GridBagLayout());

        javax.swing.JComponent directionsFld = PublishAuthUtil.createInstructionsText(PublishAuthResource.s_republishInstructionsTabDirectionsLabel);
        directionsFld.setBackground(this.getBackground());

        // setup "applies to versionable doc" section
        javax.swing.JPanel repubVersionableOptionsHeader = PublishAuthUtil.createHeaderPanel(PublishAuthResource.s_republishVersionableDocLabel);

        // Buttons start unselected and stay so until setData selects them from the converter
        // codes.
        repubVersionableDocOptionsBtnGroup = new javax.swing.ButtonGroup();


        optionVersionAndKeepBtn = new javax.swing.JRadioButton();
        optionVersionAndKeepBtn.setText(PublishAuthResource.s_versionAndKeepLabel);
        optionVersionAndKeepBtn.addActionListener(this);
        margin = optionVersionAndKeepBtn.getMargin();
        optionVersionAndKeepBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubVersionableDocOptionsBtnGroup.add(optionVersionAndKeepBtn);



        optionVersionAndRemoveBtn = new javax.swing.JRadioButton();
        optionVersionAndRemoveBtn.setText(PublishAuthResource.s_versionAndRemoveLabel);
        optionVersionAndRemoveBtn.addActionListener(this);
        margin = optionVersionAndRemoveBtn.getMargin();
        optionVersionAndRemoveBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubVersionableDocOptionsBtnGroup.add(optionVersionAndRemoveBtn);

        optionVersAddAndKeepBtn = new javax.swing.JRadioButton();
        optionVersAddAndKeepBtn.setText(PublishAuthResource.s_addAndKeepVersionLabel);
        optionVersAddAndKeepBtn.addActionListener(this);
        margin = optionVersAddAndKeepBtn.getMargin();
        optionVersAddAndKeepBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubVersionableDocOptionsBtnGroup.add(optionVersAddAndKeepBtn);


        optionVersAddAndRemoveBtn = new javax.swing.JRadioButton();
        optionVersAddAndRemoveBtn.setText(PublishAuthResource.s_addAndRemoveVersionLabel);
        optionVersAddAndRemoveBtn.addActionListener(this);
        margin = optionVersAddAndRemoveBtn.getMargin();
        optionVersAddAndRemoveBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubVersionableDocOptionsBtnGroup.add(optionVersAddAndRemoveBtn);

        // setup "applies to non-versionable doc" section
        javax.swing.JPanel repubNonVersionableOptionsHeader = PublishAuthUtil.createHeaderPanel(PublishAuthResource.s_republishNonVersionableDocLabel);

        repubNonVersionableDocOptionsBtnGroup = new javax.swing.ButtonGroup();

        optionNonVersAddAndKeepBtn = new javax.swing.JRadioButton();
        optionNonVersAddAndKeepBtn.setText(PublishAuthResource.s_nonVersAddAndKeepLabel);
        optionNonVersAddAndKeepBtn.addActionListener(this);
        margin = optionNonVersAddAndKeepBtn.getMargin();
        optionNonVersAddAndKeepBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubNonVersionableDocOptionsBtnGroup.add(optionNonVersAddAndKeepBtn);


        optionNonVersAddAndRemoveBtn = new javax.swing.JRadioButton();
        optionNonVersAddAndRemoveBtn.setText(PublishAuthResource.s_nonVersAddAndRemoveLabel);
        optionNonVersAddAndRemoveBtn.addActionListener(this);
        margin = optionNonVersAddAndRemoveBtn.getMargin();
        optionNonVersAddAndRemoveBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubNonVersionableDocOptionsBtnGroup.add(optionNonVersAddAndRemoveBtn);

        // setup "apply properties" section
        javax.swing.JPanel repubApplyPropsOptionsHeader = PublishAuthUtil.createHeaderPanel(PublishAuthResource.s_republishApplyPropsLabel);

        repubApplyPropsOptionsBtnGroup = new javax.swing.ButtonGroup();

        optionApplyPropsUsingDestDocBtn = new javax.swing.JRadioButton();
        optionApplyPropsUsingDestDocBtn.setText(PublishAuthResource.s_republishApplyPropsUsingDestDocLabel);
        optionApplyPropsUsingDestDocBtn.addActionListener(this);
        margin = optionApplyPropsUsingDestDocBtn.getMargin();
        optionApplyPropsUsingDestDocBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubApplyPropsOptionsBtnGroup.add(optionApplyPropsUsingDestDocBtn);

        optionApplyPropsUsingPubInstrBtn = new javax.swing.JRadioButton();
        optionApplyPropsUsingPubInstrBtn.setText(PublishAuthResource.s_republishApplyPropsUsingSameAsPublishLabel);
        optionApplyPropsUsingPubInstrBtn.addActionListener(this);
        margin = optionApplyPropsUsingPubInstrBtn.getMargin();
        optionApplyPropsUsingPubInstrBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubApplyPropsOptionsBtnGroup.add(optionApplyPropsUsingPubInstrBtn);


        // setup "apply security" section
        javax.swing.JPanel repubApplySecurityOptionsHeader = PublishAuthUtil.createHeaderPanel(PublishAuthResource.s_republishApplySecurityLabel);

        repubApplySecOptionsBtnGroup = new javax.swing.ButtonGroup();

        optionApplySecUsingDestDocBtn = new javax.swing.JRadioButton();
        optionApplySecUsingDestDocBtn.setText(PublishAuthResource.s_republishApplySecurityUsingDestDocLabel);
        optionApplySecUsingDestDocBtn.addActionListener(this);
        margin = optionApplySecUsingDestDocBtn.getMargin();
        optionApplySecUsingDestDocBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubApplySecOptionsBtnGroup.add(optionApplySecUsingDestDocBtn);

        optionApplySecUsingPubInstrBtn = new javax.swing.JRadioButton();
        optionApplySecUsingPubInstrBtn.setText(PublishAuthResource.s_republishApplySecurityUsingSameAsPublishLabel);
        optionApplySecUsingPubInstrBtn.addActionListener(this);
        margin = optionApplySecUsingPubInstrBtn.getMargin();
        optionApplySecUsingPubInstrBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubApplySecOptionsBtnGroup.add(optionApplySecUsingPubInstrBtn);


        // setup "Use event action for republish instructions" section
        javax.swing.JPanel repubEvtActNameOptionsHeader = PublishAuthUtil.createHeaderPanel(PublishAuthResource.s_republishEventNotificationLabel);

        repubEventActionOptionsBtnGroup = new javax.swing.ButtonGroup();

        optionRepubEventActionFromPubBtn = new javax.swing.JRadioButton();
        optionRepubEventActionFromPubBtn.setText(PublishAuthResource.s_republishEventActionSameAsPublishLabel);
        optionRepubEventActionFromPubBtn.addActionListener(this);
        margin = optionRepubEventActionFromPubBtn.getMargin();
        optionRepubEventActionFromPubBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubEventActionOptionsBtnGroup.add(optionRepubEventActionFromPubBtn);

        optionRepubEventActionNoneBtn = new javax.swing.JRadioButton();
        optionRepubEventActionNoneBtn.setText(PublishAuthResource.s_republishEventActionNoneLabel);
        optionRepubEventActionNoneBtn.addActionListener(this);
        margin = optionRepubEventActionNoneBtn.getMargin();
        optionRepubEventActionNoneBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubEventActionOptionsBtnGroup.add(optionRepubEventActionNoneBtn);


        optionRepubEventActionBtn = new javax.swing.JRadioButton();
        // The custom model is set before the button joins the group. ButtonGroup.add registers the
        // group on the button's current model, so a model set afterwards would sit outside the
        // group. The this.new form is needed because the model is an inner class that reads the
        // panel's fields.
        useEventActionButtonModel = this.new UseEventActionButtonModel();
        optionRepubEventActionBtn.setModel(useEventActionButtonModel);
        optionRepubEventActionBtn.setText(PublishAuthResource.s_republishEventActionLabel);
        optionRepubEventActionBtn.addActionListener(this);
        margin = optionRepubEventActionBtn.getMargin();
        optionRepubEventActionBtn.setMargin(new java.awt.Insets(1, margin.left, 1, margin.right));
        repubEventActionOptionsBtnGroup.add(optionRepubEventActionBtn);
        // </editor-fold>

        eventActionPanel = createEventActionPanel();

        // setup contents
        // <editor-fold defaultstate="collapsed" desc="Contents Layout">
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Every row uses column 0 and weightx 1, so components stretch across the width. Top and
        // left insets set the indent levels: 4/8 for the directions, 8/16 for section headers,
        // 0/24 for options and 0/40 for the event action panel.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(4, 8, 0, 8);
        add(directionsFld, gridBagConstraints);

        // row 1 - versionable doc options
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 16, 0, 16);
        add(repubVersionableOptionsHeader, gridBagConstraints);

        // row 2 - version and keep
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionVersionAndKeepBtn, gridBagConstraints);

        // row 3 - version and remove
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionVersionAndRemoveBtn, gridBagConstraints);

        // row 4 - add and keep
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionVersAddAndKeepBtn, gridBagConstraints);

        // row 5 - add and remove
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionVersAddAndRemoveBtn, gridBagConstraints);


        // row 6 - non-versionable doc options
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 16, 0, 16);
        add(repubNonVersionableOptionsHeader, gridBagConstraints);

        // row 7 - non-versionable add and keep
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionNonVersAddAndKeepBtn, gridBagConstraints);


        // row 8 - non-versionable add and remove
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionNonVersAddAndRemoveBtn, gridBagConstraints);

        // row 9 - apply properties options header
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 16, 0, 16);
        add(repubApplyPropsOptionsHeader, gridBagConstraints);

        // row 10 - Apply properties from destination document
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionApplyPropsUsingDestDocBtn, gridBagConstraints);

        // row 11 - Apply properties from Same As Publish Instructions
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionApplyPropsUsingPubInstrBtn, gridBagConstraints);

        // row 12 - apply security options header
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 16, 0, 16);
        add(repubApplySecurityOptionsHeader, gridBagConstraints);


        // row 13 - Apply security properties using properties from the destination document
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionApplySecUsingDestDocBtn, gridBagConstraints);

        // row 14 - Apply security properties using properties from the instructions
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionApplySecUsingPubInstrBtn, gridBagConstraints);

        // row 15 - Republish Event Notification Options Header
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 16, 0, 16);
        add(repubEvtActNameOptionsHeader, gridBagConstraints);

        // row 16 - Republish Event Action Same As Event Action in Publish Instructions
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionRepubEventActionFromPubBtn, gridBagConstraints);

        // row 17 - Republish With No Event Action
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 17;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionRepubEventActionNoneBtn, gridBagConstraints);

        // row 18 - Use Event Action for Select Event Action
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 0, 16);
        add(optionRepubEventActionBtn, gridBagConstraints);

        // row 19 - Select Event Action Panel
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 19;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 40, 0, 16);
        add(eventActionPanel, gridBagConstraints);

        // last row - filler
        javax.swing.JLabel tempLabel = new javax.swing.JLabel();
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0d;
        // Only this empty filler row has weighty, so extra vertical space goes to it and the rows
        // above stay packed at the top.
        gridBagConstraints.weighty = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(tempLabel, gridBagConstraints);
        // </editor-fold>
        tempTrace("Exiting initComponents");

    }

    /**
     * Builds the row under the specific-action option: a read-only text field for the chosen
     * action name next to the browse button. Both widgets are also stored in fields for
     * configureComponents and the handlers. It is called once from initComponents, before the
     * returned panel is added to the layout.
     */
    private javax.swing.JPanel createEventActionPanel() {
        java.awt.GridBagConstraints gridBagConstraints;
        javax.swing.JPanel eventActionPanel = new javax.swing.JPanel();

        eventActionPanel.setLayout(new java.awt.GridBagLayout());

        // row 0 - |text box| select button
        this.eventActionText = new javax.swing.JTextField() {

            // Returning false keeps the read-only field out of keyboard focus traversal, so
            // tabbing skips it.
            public boolean isFocusTraversable() {
                return false;
            }
        };

        this.eventActionText.setEditable(false);
        eventActionText.setBackground(this.getBackground());
        // Forty columns set its preferred width; configureComponents scrolls longer names to their
        // start.
        eventActionText.setColumns(40);

        // select button
        eventActionBrowseBtn = new javax.swing.JButton();
        // The button starts disabled; configureComponents turns it on only while the
        // specific-action option is selected.
        eventActionBrowseBtn.setEnabled(false);
        eventActionBrowseBtn.addActionListener(this);
        eventActionBrowseBtn.setMargin(new java.awt.Insets(0, 4, 0, 4));
        eventActionBrowseBtn.setText(PublishAuthResource.s_selectEventActionCaption);
        eventActionBrowseBtn.setMnemonic(WcmStringUtil.stringToMnemonic(PublishAuthResource.s_selectMonic));


        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        // The text field takes all extra width, while the button in column 1 keeps its preferred
        // size with an 8-pixel gap.
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        eventActionPanel.add(eventActionText, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
        eventActionPanel.add(eventActionBrowseBtn, gridBagConstraints);

        return eventActionPanel;
    }

    /**
     * Clearing the library always clears the chosen event action too. The event action radio
     * buttons and the data are not touched here; setData and dataChanged adopt new values or reset
     * the default afterwards.
     */
    private void invalidateCurrentLibrary() {
        this.currentLibrary = null;
        invalidateSelectedEventAction();
    }

    /**
     * Clears both the shared field and the visible name. With the field null, the next selection
     * of the specific-action option through the model's normal setSelected opens the chooser
     * again.
     */
    private void invalidateSelectedEventAction() {
        this.selectedEventAction = null;
        eventActionText.setText("");
    }

    private javax.swing.JPanel eventActionPanel;

    /**
     * Read-only display of selectedEventAction's name, written by configureComponents and blanked
     * by invalidateSelectedEventAction.
     */
    private javax.swing.JTextField eventActionText;
    private javax.swing.JButton eventActionBrowseBtn;

    /**
     * The same object as optionRepubEventActionBtn's model, kept with its own type so
     * setSelectedDirect can be called.
     */
    private UseEventActionButtonModel useEventActionButtonModel;
    /**
     * The list last fetched in performChooseEventAction; the inner model fetches its own list into
     * a local instead.
     */
    private List eventActions;
    /**
     * The action chosen for republish, shared by the panel and the inner model. Null means none is
     * chosen, which is the condition that makes the model open the chooser.
     */
    private EventAction selectedEventAction;
    /**
     * The library for which selectedEventAction was chosen, compared by id with each new library
     * in setData and dataChanged.
     */
    private VerboseLibrary currentLibrary;

    private PublishAuthController controller;
    /**
     * The PublishAuthData this panel listens to and writes, replaced only in setData.
     */
    private PublishAuthData data;

    // <editor-fold defaultstate="collapsed" desc="Non-Visual Variables">
    private javax.swing.ButtonGroup repubVersionableDocOptionsBtnGroup;
    private javax.swing.JRadioButton optionVersionAndKeepBtn;
    private javax.swing.JRadioButton optionVersionAndRemoveBtn;
    private javax.swing.JRadioButton optionVersAddAndKeepBtn;
    private javax.swing.JRadioButton optionVersAddAndRemoveBtn;
    private javax.swing.ButtonGroup repubNonVersionableDocOptionsBtnGroup;
    private javax.swing.JRadioButton optionNonVersAddAndKeepBtn;
    private javax.swing.JRadioButton optionNonVersAddAndRemoveBtn;
    private javax.swing.ButtonGroup repubApplyPropsOptionsBtnGroup;
    private javax.swing.JRadioButton optionApplyPropsUsingDestDocBtn;
    private javax.swing.JRadioButton optionApplyPropsUsingPubInstrBtn;
    private javax.swing.ButtonGroup repubApplySecOptionsBtnGroup;
    private javax.swing.JRadioButton optionApplySecUsingDestDocBtn;
    private javax.swing.JRadioButton optionApplySecUsingPubInstrBtn;
    private javax.swing.ButtonGroup repubEventActionOptionsBtnGroup;
    private javax.swing.JRadioButton optionRepubEventActionFromPubBtn;
    private javax.swing.JRadioButton optionRepubEventActionNoneBtn;
    private javax.swing.JRadioButton optionRepubEventActionBtn;
    // </editor-fold>

    /**
     * Internal class for handling "use event action button".
     */
    private class UseEventActionButtonModel extends
        javax.swing.JToggleButton.ToggleButtonModel {

        /**
         * Model of the specific-action radio button. Selecting it while no action is chosen opens
         * the chooser first. Status 0 stores the action, selects the button and updates the data;
         * any other status, or a null or empty action list, refuses the selection. Deselection,
         * and selection when an action already exists, go straight to the toggle model.
         */
        public void setSelected(boolean b) {
            boolean canSelect = true;
            java.awt.Frame parentFrame = controller.getParentFrame();


            // No prompt when already selected or when deselecting. Example: selecting another
            // option makes the ButtonGroup call setSelected(false) here, which reaches
            // super.setSelected unchanged.
            if (b && !isSelected() && selectedEventAction == null) {
                List eventActions = data.getEventActions();
                // display choose dialog only if
                // is valid to use an event action.
                if ((eventActions != null)
                    && (eventActions.size() > 0)) {
                    ChooseEventActionDlg dlg = new ChooseEventActionDlg(
                        parentFrame,
                        PublishAuthResource.s_chooseEventActionTitle,
                        eventActions);
                    dlg.show();
                    if (dlg.getStatus() == 0) {
                        // selectedEventAction is assigned before super.setSelected(true). Any
                        // nested setSelected(true) made while the group switches selection then
                        // finds an action and does not prompt again. canSelect is cleared so the
                        // last step does not select the button a second time.
                        selectedEventAction = dlg.getEventAction();
                        super.setSelected(true);
                        canSelect = false;

                        data.setRepublishEventAction(selectedEventAction);

                        configureComponents();
                    }

                    else {
                        // A non-zero status leaves the previous option selected and no action
                        // chosen.
                        canSelect = false;
                    }
                }

                else {
                    canSelect = false;
                    // The browse button is disabled, an error is shown, and the selection is
                    // refused, so the group keeps its previous option.
                    eventActionBrowseBtn.setEnabled(false);
                    javax.swing.JOptionPane.showMessageDialog(
                        controller.getParentFrame(),
                        PublishAuthResource.s_noEventActionsMsg,
                        PublishAuthResource.s_publishAuthTitle,
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                }

                // Focus goes back to the frame only on this prompting path, not for plain selects
                // or deselects.
                if (parentFrame != null) {
                    parentFrame.requestFocus();
                }
            }

            if (canSelect) {
                super.setSelected(b);
            }
        }

        /**
         * Sets the button's state without the prompt, between the panel's disarmModifiedFire and
         * armModifiedFire calls. performChooseEventAction uses it after its own dialog has already
         * picked the action.
         */
        void setSelectedDirect(boolean b) {
            disarmModifiedFire();
            super.setSelected(b);
            armModifiedFire();
        }
    }

}
