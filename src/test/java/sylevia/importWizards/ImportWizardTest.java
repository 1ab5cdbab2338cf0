/*
 * Runs the CompoDSL import from start to end in a live workspace. Each test gets a new project,
 * writes a .compo file into it, calls ImportWizard.doFinish with the project path and reads
 * model.uml back through a fresh resource set. The tests cover the UML built from one file, a
 * second import that extends the same model, the errors for an unparsable file and for a missing
 * container, and the dialog flow that copies a file from disk into the project.
 */
package sylevia.importWizards;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImportWizardTest {
	/**
	 * Holds a description line, a providing port, a requiring port and a bare port; the dialog
	 * test compares the copied file's text with it.
	 */
	static final String SENSOR = "Description: reads the temperature\nport data provide IData\nport ctrl require IControl\nport log\n";
	IProject project;

	@BeforeEach
	void openProject() throws CoreException {
		// The nanoTime suffix gives each test its own project, so no model.uml from an earlier
		// test is present.
		project = project("p" + System.nanoTime());
	}

	/**
	 * IProject.create throws a CoreException when the project already exists, so each name can be
	 * used only once per workspace.
	 */
	public static IProject project(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		return project;
	}

	public static IFile file(IContainer container, String name, String text) throws CoreException {
		IFile file = container.getFile(new Path(name));
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		return file;
	}

	Model importFile(String name, String text) throws CoreException {
		new ImportWizard().doFinish(project.getFullPath(), file(project, name, text), new NullProgressMonitor());
		URI uri = URI.createPlatformResourceURI(project.getFullPath() + "/model.uml", true);
		// A new resource set reads the saved file rather than objects cached in memory, and its
		// first root is cast to the Model.
		return (Model) new ResourceSetImpl().getResource(uri, true).getContents().get(0);
	}

	static Usage usage(Component component) {
		// Returns the first Usage among the component's packaged elements, or null if there is
		// none.
		return (Usage) EcoreUtil.getObjectByType(component.getPackagedElements(), UMLPackage.Literals.USAGE);
	}

	@Test
	void importCreatesModel() throws CoreException {
		Model model = importFile("Sensor.compo", SENSOR);
		assertEquals("Components", model.getName());
		Component sensor = (Component) model.getOwnedType("Sensor");
		// The body keeps the space after "Description:", so the text after the colon is taken as
		// it stands.
		assertEquals(" reads the temperature", sensor.getOwnedComments().get(0).getBody());
		assertEquals(List.of("data", "ctrl", "log"), sensor.getOwnedPorts().stream().map(Port::getName).toList());
		// Each port is typed by a class named after it with the first letter upper-cased, so
		// "data" gives Data.
		assertEquals(List.of("Data", "Ctrl", "Log"), sensor.getOwnedPorts().stream().map(p -> p.getType().getName()).toList());
		Class data = (Class) sensor.getNestedClassifier("Data");
		// "provide" gives the port's class an interface realization whose contract is the IData
		// interface owned by the model.
		assertSame(model.getOwnedType("IData"), data.getInterfaceRealizations().get(0).getContract());
		// "require" gives a Usage with the port's class Ctrl as client and IControl as supplier.
		assertEquals(List.of(sensor.getNestedClassifier("Ctrl")), usage(sensor).getClients());
		assertEquals(List.of(model.getOwnedType("IControl")), usage(sensor).getSuppliers());
	}

	@Test
	void secondImportExtendsModelAndSharesInterface() throws CoreException {
		importFile("Sensor.compo", SENSOR);
		Model model = importFile("Display.compo", "port in require IData\n");
		assertNotNull(model.getOwnedType("Sensor"));
		// The second file refers to IData again, and the model still holds exactly one type of
		// that name.
		assertEquals(1, model.getOwnedTypes().stream().filter(t -> t.getName().equals("IData")).count());
		assertEquals(List.of(model.getOwnedType("IData")), usage((Component) model.getOwnedType("Display")).getSuppliers());
	}

	@Test
	void importErrors() throws CoreException {
		CoreException e = assertThrows(CoreException.class, () -> importFile("Bad.compo", "port\n"));
		assertEquals("Error: Can't Parse Bad.compo", e.getMessage());
		// A file that fails to parse leaves no model.uml behind.
		assertFalse(project.getFile("model.uml").exists());
		IFile file = project.getFile("Bad.compo");
		e = assertThrows(CoreException.class, () -> new ImportWizard().doFinish(new Path("/none"), file, new NullProgressMonitor()));
		assertEquals("Container \"/none\" does not exist.", e.getMessage());
	}

	@Test
	void wizardCopiesChosenFile(@TempDir java.nio.file.Path dir) throws Exception {
		ImportWizard wizard = new ImportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		assertFalse(wizard.canFinish());
		wizard.mainPage.editor.setStringValue(dir.resolve("Missing.compo").toString());
		// A path to a file that does not exist keeps the page incomplete, because validatePage
		// requires an existing file.
		assertFalse(wizard.canFinish());
		// Setting the path fires the modify listener, which names the new file Sensor.compo and
		// revalidates the page.
		wizard.mainPage.editor.setStringValue(Files.writeString(dir.resolve("Sensor.compo"), SENSOR).toString());
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		dialog.close();
		assertEquals(SENSOR, project.getFile("Sensor.compo").readString());
		// The model file shows that performFinish ran the import as well as copying the file.
		assertTrue(project.getFile("model.uml").exists());
	}
}
