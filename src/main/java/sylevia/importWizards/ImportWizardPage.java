package sylevia.importWizards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Eclipse's new-file page with a field to choose a CompoDSL file on disk. The chosen file's name
 * becomes the new file's name and its contents the new file's contents.
 */
public class ImportWizardPage extends WizardNewFileCreationPage {
	FileFieldEditor editor;

	public ImportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
		setTitle(pageName);
		setDescription("Import a CompoDSL file from the local file system into a workspace folder");
	}

	// Takes the place of the linked resource controls, so no link target is created or validated.
	@Override
	protected void createAdvancedControls(Composite parent) {
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		fileSelectionArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editor = new FileFieldEditor("fileSelect", "Select File: ", fileSelectionArea);
		editor.setFileExtensions(new String[] { "*.compo" });
		editor.getTextControl(fileSelectionArea).addModifyListener(e -> {
			setFileName(new File(editor.getStringValue()).getName());
			setPageComplete(validatePage());
		});
	}

	@Override
	protected void createLinkTarget() {
	}

	@Override
	protected IStatus validateLinkedResource() {
		return Status.OK_STATUS;
	}

	@Override
	protected boolean validatePage() {
		return super.validatePage() && new File(editor.getStringValue()).isFile();
	}

	@Override
	protected InputStream getInitialContents() {
		try {
			return new FileInputStream(editor.getStringValue());
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
