/*
 * Checks the CompoDSL parser on its own: one test parses a workspace file into a component of a
 * freshly created model package and inspects its comments, ports and packaged elements, and the
 * other loads a UML resource by URI. The workspace project and file come from the static helpers
 * in ImportWizardTest.
 */
package sylevia;

import static org.junit.jupiter.api.Assertions.*;
import static sylevia.importWizards.ImportWizardTest.file;
import static sylevia.importWizards.ImportWizardTest.project;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Port;
import org.junit.jupiter.api.Test;

class CompoDSLParserTest {
	final CompoDSLParser parser = new CompoDSLParser(new ResourceSetImpl());

	@Test
	void parseRules() throws CoreException {
		Package pkg = parser.createNewModelAndPackage();
		// Only the unindented first line becomes a comment, the indented lines add nothing, and
		// the two "port p" lines give a single port p.
		String text = "Description without colon\n  Description: indented\n port hidden\nport p require I1\nport p maybe I2\n";
		assertTrue(parser.parse(pkg, file(project("parser"), "a.b.compo", text)));
		// The component is named after the file without ".compo", so the dots in "a.b" stay.
		Component component = (Component) pkg.getOwnedType("a.b");
		assertEquals(List.of("Description without colon"), component.getOwnedComments().stream().map(Comment::getBody).toList());
		assertEquals(List.of("p"), component.getOwnedPorts().stream().map(Port::getName).toList());
		// the Usage from "require" alone: "maybe" adds no relation
		assertEquals(1, component.getPackagedElements().size());
		// The port's class realizes no interface, because "maybe" adds no relation.
		assertTrue(((Class) component.getOwnedPorts().get(0).getType()).getInterfaceRealizations().isEmpty());
	}

	@Test
	void loadGivesPackage() {
		// The UML primitive types library is reached through its pathmap URI.
		Package library = parser.load(URI.createURI("pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml"));
		assertNotNull(library.getOwnedType("String"));
	}
}
