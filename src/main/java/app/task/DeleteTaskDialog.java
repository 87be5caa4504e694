/*
 * Shows a confirmation dialog that asks how far a task deletion should reach and records the
 * choice for the caller to read. The constructor builds two grouped radio buttons, then relabels
 * them when type is not 0, and adds the shared button panel at the bottom. confirm() turns the
 * selected radio into deleteScope, marks the dialog confirmed and closes it, so deleteScope is
 * only meaningful after the dialog has been confirmed.
 */
package app.task;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import com.uvc.ui.DialogBase;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.dialogs.ButtonPanel;
import locale.LocaleResources;

class DeleteTaskDialog extends DialogBase {

	/**
	 * Holds 0 when allFutureRadio is chosen and 1 when thisOnlyRadio is chosen; it stays 0 if
	 * confirm never runs.
	 */
	int deleteScope = 0;
	private final ResourceBundle messages = LocaleResources.getBundle("Resources/Task/LocaleInfo");
	
	private JLabel repeatLabel;
	private JPanel messagePanel;
	private JPanel optionsPanel;
 	private JRadioButton thisOnlyRadio;
	private JRadioButton allFutureRadio;
	private ButtonGroup radioGroup;

	DeleteTaskDialog(Frame owner, boolean modal, int type) {
		super(owner, modal);
		
		// This must run first, because the branch below changes the border and text of components
		// that initComponents creates.
		initComponents();
		// For any type other than 0 the repeat label is blanked and both radios are relabelled, so
		// deleteScope 1 then stands for the radio captioned Delete_Task.
		if (type == 0)
			optionsPanel.setBorder(new TitledBorder(messages.getString("I_would_like_to_delete")));
		else {
			optionsPanel.setBorder(new TitledBorder(messages.getString("I_would_like_to")));
			repeatLabel.setText("");
			allFutureRadio.setText(messages.getString("Remove_Category"));
			thisOnlyRadio.setText(messages.getString("Delete_Task"));
		}

		getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
		
		PopupUtils.center(this);
		PopupUtils.configure(this, false, true);
	}
	
	private void initComponents() {

    radioGroup = new ButtonGroup();
    messagePanel = new JPanel();
    repeatLabel = new JLabel();
    optionsPanel = new JPanel();
    allFutureRadio = new JRadioButton();
    thisOnlyRadio = new JRadioButton();

    setTitle(messages.getString("DeleteTagOrTaskDialogTitle"));
    messagePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    messagePanel.setLayout(new BorderLayout(0, 10));

    repeatLabel.setText(messages.getString("This_is_a_repeat_Task"));
    messagePanel.add(repeatLabel, BorderLayout.NORTH);

    optionsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

    // Both radios share one ButtonGroup, so only one can be selected; allFutureRadio starts
    // selected, which makes 0 the default scope.
    radioGroup.add(allFutureRadio);
    allFutureRadio.setSelected(true);
    allFutureRadio.setText(messages.getString("this_and_all_future_instances"));
    optionsPanel.add(allFutureRadio);

    radioGroup.add(thisOnlyRadio);
    thisOnlyRadio.setText(messages.getString("this_instance_only"));
    optionsPanel.add(thisOnlyRadio);

    messagePanel.add(optionsPanel, BorderLayout.CENTER);

    getContentPane().add(messagePanel, BorderLayout.CENTER);
	}
	
	public boolean confirm() {
		
		// The scope is reset on every call so that a second confirm reflects the current
		// selection, not an earlier one.
		deleteScope = 0;
		
		if (thisOnlyRadio.isSelected())
			deleteScope = 1;
		
		setConfirmed(true);
  	closeDialog();
  	return (true);
	}
}
