/*
 * Turns one CompoDSL text file into UML elements inside a given package. parse creates a component
 * named after the file. Each line starting with "Description" becomes a comment on it. Each line
 * starting with "port" adds a port typed by a nested class, optionally linked to an interface by a
 * usage (require) or an interface realization (provide). Interfaces are looked up by name in the
 * package through getOrCreateInterface. The parser also holds the model that callers save
 * afterwards: setModel supplies a loaded model, createNewModelAndPackage creates one, and getModel
 * reads it back.
 */
package sylevia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;

/**
 * Transforms a CompoDSL to a Component Diagram with a package
 */
public class CompoDSLParser {
	/**
	 * Supplied by the caller; load resolves resources through it and registers packages in its
	 * package registry.
	 */
	private ResourceSet resourceSet_;
	/**
	 * Stays null until setModel or createNewModelAndPackage is called; getModel returns whichever
	 * was set last.
	 */
	private Model model = null;
	private Map<String,Type> typemap = new HashMap<String, Type>();
	
	public CompoDSLParser(ResourceSet resourceSet) {
		resourceSet_ = resourceSet;
	}
	
	private void initTypemap() {
		URI pturi = URI.createURI("pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml");
		Package ptlib = load(pturi);
		typemap.put("UnlimitedNatural", ptlib.getOwnedType("UnlimitedNatural"));
		typemap.put("String", ptlib.getOwnedType("String"));
	}
	
	/**
	 * Loads the resource on demand and takes the first Package among its contents. It registers
	 * the UML metamodel and that package, under its qualified name, in the resource set's
	 * registry, then adds the metamodel's resource to the set.
	 */
	public Package load(URI uri) {
		final Resource resource = resourceSet_.getResource(uri, true);
		Package package_ = (Package) EcoreUtil.getObjectByType(resource.getContents(),
				UMLPackage.Literals.PACKAGE);
		UMLPackage umlPackage = UMLPackage.eINSTANCE;
		resourceSet_.getPackageRegistry().put(umlPackage.getNsURI(), umlPackage);
		resourceSet_.getPackageRegistry().put(package_.getQualifiedName(), package_);
		resourceSet_.getResources().add(umlPackage.eResource());
		return package_;
	}
	
	
	public Model getModel() {
		return model;
	}

	/**
	 * Set the model and return it as package
	 * @param model
	 * @return the model as package
	 */
	public Package setModel(Model model) {
		this.model = model;
		return model;
	}
	/**
	 * The new model has no resource yet; a caller must add it to one before it can be saved.
	 */
	public Package createNewModelAndPackage() {
		model = UMLFactory.eINSTANCE.createModel();
		model.setName("Components");
		return model;
	}
	
	/**
	 * Parse the CompoDSL File
	 * @param pkg
	 * @param inputfile
	 * @return false if a port description has no name, otherwise true
	 * @throws CoreException 
	 */
	public Boolean parse(Package pkg, IFile inputfile) throws CoreException {
	
		String componame=null;
		
		
		// The component is named after the file without its last extension: "sensor.compo" gives
		// "sensor" and "a.b.c" gives "a.b". A name like ".hidden" has its dot at index 0, so it
		// fails the > 0 test and is used whole, as is a name with no dot.
		String filename = inputfile.getName();
		int posend = filename.lastIndexOf('.'); 
		if ( posend > 0)
			componame = filename.substring(0, posend);
		else {
			Activator.log(IStatus.INFO, "CompoSDLParser: "+filename+" hat kein '.'");
			componame=filename;
		}
		InputStream istr = inputfile.getContents();
		BufferedReader ibff = new BufferedReader( new InputStreamReader( istr ));
		String zeile = null;
		
		// The component is created before any line is read, so it stays in the package even when
		// parsing later returns false or throws.
		Component mycompo = (Component) pkg.createOwnedType(componame, UMLPackage.eINSTANCE.getComponent());
		
		// try-with-resources closes the reader, and with it the file's stream, on every exit,
		// including the early return false.
		try (ibff) {
			
			while ( (zeile = ibff.readLine()) != null) {
				
				// Lines are tested by prefix from their first character, so an indented line, or
				// one starting with any other word, is skipped.
				if ( zeile.startsWith("Description")) {
					
					// Everything after the first colon becomes the comment body, leading spaces
					// kept: "Description: reads sensors" gives " reads sensors". With no colon,
					// indexOf is -1 and substring(0) keeps the whole line. Each such line adds one
					// more comment.
					int poscol = zeile.indexOf(':');
					String comment = zeile.substring(poscol+1);
					Comment ownedComment =  mycompo.createOwnedComment();
					ownedComment.setBody(comment);
				} else if ( zeile.startsWith("port")) {
					// Expected form is "port <name> [require|provide <Interface>]"; "port data
					// provide Sink" splits into [port, data, provide, Sink].
					String teile[] = zeile.split("\\s+");
					
					// A bare "port" line stops the parse, but elements added from earlier lines
					// remain in the package.
					if ( teile.length < 2) {
						Activator.log(IStatus.INFO, "Portdescription muss namen haben");
						return false;
					}
					
					//Classname for Port
					String portname = teile[1];
					// The port name with its first letter upper-cased: "data" gives "Data".
					String portclassname = portname.substring(0,1).toUpperCase()+portname.substring(1);
					//add Port to component -> first check if port exist
					
					Class portclass = (Class) mycompo.getNestedClassifier(portclassname, false, UMLPackage.Literals.CLASS, true);
					
					// The last argument true above makes getNestedClassifier create the class when
					// absent. The port is looked up by name and that type, so repeating a port
					// line reuses the same port.
					Port port = mycompo.getOwnedPort(portname, portclass);
					if (port == null) {
						port = mycompo.createOwnedPort(portname, portclass);
					}
					
					// Only a fourth token triggers linking; with exactly three tokens the
					// direction word is ignored, and tokens after the fourth are never read.
					if ( teile.length > 3 ) {
						String interf = teile[3];
						
						Interface interfo = getOrCreateInterface(interf,pkg); 
						if ( interfo == null )
							continue;
					    
						// equalsIgnoreCase lets "Require" or "REQUIRE" match. A require adds a
						// Usage owned by the component, with the port class as client and the
						// interface as supplier.
						if ( teile[2].equalsIgnoreCase("require")) {
							//neuer Usage Eintrag
							Usage newusage = UMLFactory.eINSTANCE.createUsage();
							mycompo.getPackagedElements().add(newusage);
							newusage.getClients().add(portclass);
							newusage.getSuppliers().add(interfo);
							
						} else if ( teile[2].equalsIgnoreCase("provide")) {
							// A provide attaches an InterfaceRealization to the port class, with
							// that class as implementing classifier and the interface as contract,
							// e.g. Data realizes Sink.
							InterfaceRealization real = UMLFactory.eINSTANCE.createInterfaceRealization();
							
							portclass.getInterfaceRealizations().add(real);
							
							real.setImplementingClassifier(portclass);
							real.setContract(interfo);
							
						} else {
							// Any other direction word is only logged; the port stays and reading
							// continues.
							Activator.log(IStatus.INFO, "Ungültig: "+teile[2]);
						}
						
					    
					}
					
				}
				
			} //while
		} catch ( IOException ioe) {
			// The read failure becomes a CoreException naming the file, after try-with-resources
			// has closed the reader.
			IStatus status = new Status(IStatus.ERROR, Activator.getId(), IStatus.OK,"An error occured during reading '"+filename+"'", ioe);
			throw new CoreException(status);
			
		}
		
		return true;
	
	}
	
	/**
	 * Interfaces are owned by the package passed in, not by the component, so they sit beside the
	 * components that refer to them.
	 */
	Interface getOrCreateInterface(String ifname , Package pkg) {
		
		// An owned interface with this name is reused, so ports from several files share one interface
		// per name. Other types of that name, such as a component, are passed over.
		Type res = pkg.getOwnedType(ifname, false, UMLPackage.Literals.INTERFACE, false);
		if ( res != null ) { 
			return (Interface) res;
		} else {
			return pkg.createOwnedInterface(ifname);
		}
	}	

}
