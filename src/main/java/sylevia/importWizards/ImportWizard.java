/*
 * Eclipse import wizard that reads one CompoDSL file into a UML model file, model.uml, in the
 * container chosen on its page. performFinish gets the input file from the page and runs doFinish
 * in a forked, non-cancelable operation. doFinish loads model.uml if present or starts a new
 * model, lets CompoDSLParser add the component, and saves the model back. Errors travel as
 * CoreException, wrapped in InvocationTargetException across the operation and shown in an error
 * dialog.
 */
package sylevia.importWizards;

import sylevia.Activator;
import sylevia.CompoDSLParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;

public class ImportWizard extends Wizard implements IImportWizard {
    /**
     * Created in init, so init must run before addPages or performFinish use it.
     */
    ImportWizardPage mainPage;

	@Override
	public boolean performFinish() {
		// Both values are read here on the UI thread and captured as finals for the operation,
		// which runs on another thread.
		final IPath containerPath = mainPage.getContainerFullPath();
		final IFile file	= mainPage.createNewFile();
		
		// Returning false keeps the wizard open.
		if (file == null) {
			return false;
		}
		
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                	doFinish(containerPath, file, monitor);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    // done is called even when doFinish throws.
                    monitor.done();
                }
            }
        };
        try {
            // fork true runs op outside the UI thread; cancelable false makes the operation
            // non-cancelable.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            // The CoreException wrapped in run is unwrapped so the dialog shows its own message.
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), "Error", realException.getMessage());
            return false;
        }
        return true;
    }
	
    protected void doFinish(IPath containerPath,
    						IFile file,
            				IProgressMonitor monitor)
            									throws CoreException {
    	
    	final String modelfilename = "model.uml";
    		
        monitor.beginTask("Creating Model", 2);
        
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// findMember returns null for a path that does not exist, which leads to the error in the
		// else branch.
		IResource res = root.findMember(containerPath);
		
		if (res != null && res.exists() && res instanceof IContainer ) {
			
			IContainer container = (IContainer) res;

			// The model file has a fixed name per container, so every import into one container
			// adds to the same model.
			IResource found = container.findMember(modelfilename);
			
			ResourceSet resourceSet = new ResourceSetImpl();
			
			Package pkg = null;
			//Parse the CompoDSL file
			CompoDSLParser parser = new CompoDSLParser(resourceSet);
			// Test if Model exists
			IFile modelfile = null;
			String modelpath = null;
			URI modelfileURI = null;
			if ( found != null ) {
				// Precondition: an existing model.uml member is a file whose first root object is
				// a Model.
				modelfile = (IFile) found;
				modelpath = modelfile.getFullPath().toString();
				modelfileURI = URI.createPlatformResourceURI(modelpath, true);
				Resource modelresource = resourceSet.getResource(modelfileURI, true);
				EList<EObject> content = modelresource.getContents();
				
				ListIterator<EObject> it = content.listIterator();
				pkg = parser.setModel((Model) it.next());
					
			} else {
				// With no model file yet, a new model named "Components" is created and modelfile
				// is only a handle; the file appears when the resource is saved.
				pkg = parser.createNewModelAndPackage(); 
				
				modelfile = container.getFile(new Path(modelfilename));
			}
			
			// In both branches pkg is the model itself, so parse puts the component directly under
			// the model.
			Boolean result = parser.parse(pkg, file);
			if ( !result ) {
			    String mesg = "Error: Can't Parse "+file.getName();
				IStatus status = new Status(IStatus.ERROR, Activator.getId(), IStatus.OK, mesg, null);
				throw new CoreException(status);
			}
			
			// Only the new-model branch still lacks a URI; it is built from the handle's workspace
			// path, e.g. /proj/models/model.uml.
			if ( modelfileURI == null)
			{
				modelpath = modelfile.getFullPath().toString();
				modelfileURI = URI.createPlatformResourceURI(modelpath, true);
			}
			
			// For an existing file this is a second resource with the same URI; adding the model
			// below moves it out of the loaded resource, since an EMF object has one container, so
			// saving writes the updated model over model.uml.
			Resource emfResource = resourceSet.createResource(modelfileURI);
			
			
				
			Model model = parser.getModel();
			
			
			if ( model != null ) {
				emfResource.getContents().add(model);
				
				Map<?,?> options = new HashMap();
				try {
					emfResource.save(options);
				} catch ( IOException ioe) {
					IStatus status = new Status(IStatus.ERROR, Activator.getId(), IStatus.OK,"An error occured during saving resource", ioe);
					throw new CoreException(status);
				}
			}
			
		} else {
		    // A missing path, or one that names a file rather than a container, ends here.
		    String mesg = "Container \"" + containerPath.toString() +"\" does not exist.";
			IStatus status = new Status(IStatus.ERROR, Activator.getId(), IStatus.OK, mesg, null);
			throw new CoreException(status);
		}
		
    }
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("CompoDSL Import Wizard");
		// Lets getContainer().run show the progress monitor that doFinish reports to.
		setNeedsProgressMonitor(true);
		mainPage = new ImportWizardPage("Import CompoDSL", selection);

	}
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}	


}
