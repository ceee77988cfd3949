/*
 * Boolean switches a build script can set, created through Gradle's ObjectFactory; each isX helper
 * treats an unset switch as false, so callers need no presence check.
 */
package sybelix.gradle.cpp.idegenerator;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

public class ConfigExtension {
	@Inject
	public ConfigExtension(ObjectFactory factory) {
		// Each property starts with no value and no convention, so isPresent is false until the
		// build script sets it.
		autoGenerate = factory.property(Boolean.class);
		eclipse = factory.property(Boolean.class);
		qtCreator = factory.property(Boolean.class);
		netBeans = factory.property(Boolean.class);
		kdevelop = factory.property(Boolean.class);
		vsCode = factory.property(Boolean.class);
	}
	
	public Property<Boolean> getAutoGenerate() {
		return autoGenerate;
	}
	
	public Property<Boolean> getEclipse() {
		return eclipse;
	}
	
	public Property<Boolean> getQtCreator() {
		return qtCreator;
	}
	
	public Property<Boolean> getNetBeans() {
		return netBeans;
	}
	
	public Property<Boolean> getKdevelop() {
		return kdevelop;
	}
	
	public Property<Boolean> getVsCode() {
		return vsCode;
	}
	
	public boolean isAutoGenerate() {
		// Property.get throws when no value is present, hence the check first; an unset switch
		// reads as false.
		return autoGenerate.isPresent() && autoGenerate.get();
	}
	
	public boolean isEclipse() {
		return eclipse.isPresent() && eclipse.get();
	}
	
	public boolean isQtCreator() {
		return qtCreator.isPresent() && qtCreator.get();
	}

	public boolean isNetBeans() {
		return netBeans.isPresent() && netBeans.get();
	}
	
	public boolean isKdevelop() {
		return kdevelop.isPresent() && kdevelop.get();
	}
	
	public boolean isVsCode() {
		return vsCode.isPresent() && vsCode.get();
	}
		
	private final Property<Boolean> autoGenerate;
	private final Property<Boolean> eclipse;
	private final Property<Boolean> qtCreator;
	private final Property<Boolean> netBeans;
	private final Property<Boolean> kdevelop;
	private final Property<Boolean> vsCode;
}
