/*
 * Walks a tree of JAXB-bound classes by reflection and writes one generated Java source per class,
 * as an Ant task. `execute` starts `generateClassAndChildren`, which loads the existing output
 * file as a javaparser AST or builds a fresh one, then lets the subclass add fields and methods
 * through `updateCompilationUnit`, then prints the AST back to disk. It then recurses into every
 * field whose element type lies under the JAXB base package. `_jaxbClass` and `_cu` hold the class
 * and AST currently being worked on, and every find-or-add helper edits the first type in `_cu`,
 * so a unit must be loaded before those helpers run. The find-or-add helpers match existing
 * members by name, so regenerating over an earlier file updates members instead of duplicating
 * them.
 */
package com.talvobex.pc.dm.generator;

import japa.parser.ASTHelper;
import japa.parser.JavaParser;
import japa.parser.ParseException;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.ImportDeclaration;
import japa.parser.ast.PackageDeclaration;
import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.JavadocComment;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.body.TypeDeclaration;
import japa.parser.ast.body.VariableDeclarator;
import japa.parser.ast.expr.Expression;
import japa.parser.ast.expr.NameExpr;
import japa.parser.ast.expr.NullLiteralExpr;
import japa.parser.ast.expr.ObjectCreationExpr;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.stmt.IfStmt;
import japa.parser.ast.type.ClassOrInterfaceType;
import japa.parser.ast.type.PrimitiveType;
import japa.parser.ast.type.Type;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class GeneratorBase extends Task {

	/**
	 * Bit masks built from `java.lang.reflect.Modifier` flags, for the `modifiers` arguments of
	 * the field, method and class builders.
	 */
	protected static int PUBLIC_ABSTRACT = Modifier.PUBLIC
			| Modifier.ABSTRACT;
	protected static int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;
	protected static int PRIVATE_STATIC = Modifier.PRIVATE | Modifier.STATIC;
	/**
	 * Binary names of the JAXB classes already visited; checked before generating so that a class
	 * reached by several fields, or through a cycle, is handled once.
	 */
	private HashSet<String> _complete = new HashSet<String>();
	/**
	 * AST of the file currently being generated; it is replaced for each class visited.
	 */
	private CompilationUnit _cu;
	private String _genBase;
	/**
	 * Package prefix that marks a class as JAXB-generated; `normalizePackage` also swaps it for
	 * `_genBase` to map a JAXB package onto the output package.
	 */
	private String _jaxbBase;
	/**
	 * Current JAXB class; starts as the configured starting class and is reassigned on each
	 * recursive step.
	 */
	private Class<?> _jaxbClass;
	private File _resultDir;

	public void setGenBase(String base) {
		this._genBase = base;
	}

	public void setJAXBBase(String jaxbBase) {
		this._jaxbBase = jaxbBase;
	}

	public void setResultDir(File resultDir) {
		this._resultDir = resultDir;
	}

	/**
	 * Resolves the name through this class's own loader, so the JAXB classes must be on the task's
	 * classpath or a `ClassNotFoundException` is thrown.
	 */
	public void setStartingClass(String jaxbClass) throws ClassNotFoundException {
		ClassLoader classLoader = GeneratorBase.class.getClassLoader();
		this._jaxbClass = classLoader.loadClass(jaxbClass);
	}

	protected abstract int getClassModifiers();

	protected abstract String getClassName();

	protected abstract String getClassComment();

	protected abstract Class<?>[] getClassImplements()
			throws ClassNotFoundException;

	protected abstract Class<?> getClassExtensions() throws ClassNotFoundException;

	protected abstract boolean filterClass();

	protected abstract void updateCompilationUnit(List<Field> filteredFields)
			throws ClassNotFoundException;

	/**
	 * Any checked failure from parsing, class loading or I/O is wrapped so that Ant reports it as
	 * a build failure.
	 */
	public void execute() throws BuildException {
		try {
			generateClassAndChildren();
		} catch (Exception e) {
			throw new BuildException("unable to generate classes", e);
		}
	}

	/**
	 * Default Metadata class for finding information throughout the class structure
	 * of JAXB classes.
	 */
	protected abstract class JAXBMetaData {
		protected String _workingType;
		protected Class<?> _workingClass;
		protected String _primaryType;
		protected String _transformerType;
		protected String _camelName;
		protected boolean _isCollapsable;
		protected String _methodStart;
		protected String _deltaMethodName;

		protected JAXBMetaData(Field field, Class<?> type) {

			this._isCollapsable = isCollapsable(type);

			if (_isCollapsable) {

				// Index 0 is safe here because `isCollapsable` has just confirmed exactly one
				// declared field.
				Field collapseField = type.getDeclaredFields()[0];
				this._workingClass = getGenericType(collapseField);
				this._primaryType = innerName(_workingClass);
				this._transformerType = getClassName(_primaryType);
				this._workingType = _workingClass.getSimpleName();
				this._methodStart = "add";
				this._deltaMethodName = "process" + this._workingType
						+ "Deltas";
			} else {

				this._primaryType = normalizeField(field);
				this._transformerType = getClassName(innerName(type));
				this._workingClass = type;
				this._workingType = type.getSimpleName();
				this._methodStart = "set";
				this._deltaMethodName = "process" + this._primaryType
						+ "Deltas";
			}
			this._camelName = camelName(_workingType);
		}

		/**
		 * Subclasses map a primary type name to the name of the transformer class that handles it.
		 */
		protected abstract String getClassName(String primaryType);

		@Override
		public String toString() {
			return new StringBuilder().append("Camel Name : ")
					.append(this._camelName).append("\n")
					.append("Delta Method Name : ")
					.append(this._deltaMethodName).append("\n")
					.append("Method Start : ").append(this._methodStart)
					.append("\n").append("Primary Type : ")
					.append(this._primaryType).append("\n")
					.append("Transformer Type : ")
					.append(this._transformerType).append("\n")
					.append("Working Class : ").append(this._workingClass)
					.append("\n").append("Working Type : ")
					.append(this._workingType).append("\n").toString();
		}
	}

	protected Class<?> getWorkingClass() {
		return _jaxbClass;
	}

	protected CompilationUnit getCu() {
		return _cu;
	}

	/**
	 * Returns the index just past the first run of members of the given AST class. Example: for
	 * [field, field, method], `FieldDeclaration` gives 2, so new fields go after the existing
	 * ones. When no member of that class exists, or the run reaches the end, it returns the size,
	 * which appends.
	 */
	protected int getAddOrder(Class<?> memberType) {
		List<BodyDeclaration> members = getMembers();
		boolean foundOne = false;
		for (int x = 0; x < members.size(); x++) {
			if (members.get(x).getClass().equals(memberType)) {
				foundOne = true;
			} else if (foundOne) {
				return x;
			}
		}
		return members.size();
	}

	/**
	 * Builds a `new Type<Args>()` expression, installs it as the field's initializer and returns
	 * it, so the caller can still add constructor arguments to it.
	 */
	protected ObjectCreationExpr findOrAddObjectField(int modifiers,
			Class<?> type, Class<?>[] typeClasses, String name, String comment) {
		String varType = type.getSimpleName();
		List<Type> typeArgs = loadTypeArgs(typeClasses);
		ObjectCreationExpr creation = new ObjectCreationExpr();
		creation.setType(new ClassOrInterfaceType(varType));
		if (typeArgs != null)
			creation.setTypeArgs(typeArgs);
		updateImports(type);
		findOrAddField(modifiers, varType, typeArgs, name, comment, creation);
		return creation;
	}

	protected FieldDeclaration findOrAddNullField(int modifiers, Class<?> type,
			Class<?>[] typeArgs, String name, String comment) {
		NullLiteralExpr nullExpr = new NullLiteralExpr();
		updateImports(type);
		String varType = type.getSimpleName();
		return findOrAddField(modifiers, varType, loadTypeArgs(typeArgs), name,
				comment, nullExpr);
	}

	protected FieldDeclaration findOrAddNonInitField(int modifiers,
			Class<?> type, Class<?>[] typeArgs, String name, String comment) {
		updateImports(type);
		String varType = type.getSimpleName();
		return findOrAddField(modifiers, varType, loadTypeArgs(typeArgs), name,
				comment, null);
	}

	protected FieldDeclaration findOrAddPrimitiveField(int modifiers,
			PrimitiveType type, String name, String comment, Expression initialValue) {
		return findOrAddField(modifiers, type.toString(), null, name, comment,
				initialValue);
	}

	/**
	 * Finds the field declaration by variable name; if several match, the last one wins. If none
	 * matches, it inserts a new one after the first block of fields. On an existing field the type
	 * and javadoc are overwritten. The initializer is overwritten only when one is given, and only
	 * on the first declared variable.
	 */
	protected FieldDeclaration findOrAddField(int modifiers, String varType,
			List<Type> typeArgs, String name, String comment,
			Expression initialValue) {
		FieldDeclaration field = null;
		ClassOrInterfaceType referenceType = new ClassOrInterfaceType(varType);
		List<BodyDeclaration> members = getMembers();
		for (BodyDeclaration member : members) {
			if (member instanceof FieldDeclaration) {
				FieldDeclaration nextField = (FieldDeclaration) member;
				for (VariableDeclarator variable : nextField.getVariables()) {
					String fieldName = variable.getId().getName();
					if (name.equals(fieldName)) {
						field = nextField;
					}
				}
			}
		}
		if (field == null) {
			field = ASTHelper.createFieldDeclaration(modifiers, null, name);
			int addOrder = getAddOrder(FieldDeclaration.class);

			members.add(addOrder, field);
		}
		// The type is reset on every call, so an existing field takes the requested type and type
		// arguments.
		field.setType(referenceType);
		if (typeArgs != null)
			referenceType.setTypeArgs(typeArgs);
		if (StringUtils.isNotEmpty(comment))
			field.setJavaDoc(new JavadocComment(comment));
		if (initialValue != null)
			field.getVariables().get(0).setInit(initialValue);
		return field;
	}

	/**
	 * Returns the first method with this name; overloads are not told apart.
	 */
	protected MethodDeclaration getExistingMethod(String name) {

		List<BodyDeclaration> members = getMembers();
		for (BodyDeclaration member : members) {
			if (member instanceof MethodDeclaration) {
				MethodDeclaration nextMethod = (MethodDeclaration) member;
				if (name.equals(nextMethod.getName())) {
					return nextMethod;
				}
			}
		}
		return null;
	}

	/**
	 * When the method already exists, its body, return type and modifiers are kept. Its
	 * parameters, throws list and non-empty javadoc are replaced with the requested ones.
	 */
	protected MethodDeclaration findOrAddMethod(int modifiers, Type returnType,
			String name, Parameter[] parameters, String comment,
			Class<?>[] exceptions) {
		MethodDeclaration method = getExistingMethod(name);

		if (method == null) {
			method = new MethodDeclaration(modifiers, returnType, name);
			getMembers().add(getAddOrder(MethodDeclaration.class), method);
		}

		if (StringUtils.isNotEmpty(comment)) {
			method.setJavaDoc(new JavadocComment(comment));
		}
		// Clearing before adding keeps repeated runs from piling up duplicate parameters.
		if (method.getParameters() != null)
			method.getParameters().clear();

		if (!ArrayUtils.isEmpty(parameters)) {
			for (Parameter param : parameters) {
				ASTHelper.addParameter(method, param);
			}
		}
		// Exception types are written by simple name, and each one gets an import.
		if (method.getThrows() != null)
			method.getThrows().clear();
		if (!ArrayUtils.isEmpty(exceptions)) {
			List<NameExpr> toThrow = new LinkedList<NameExpr>();
			for (Class<?> exception : exceptions) {
				toThrow.add(nmEx(exception.getSimpleName()));
				updateImports(exception);
			}
			method.setThrows(toThrow);
		}

		return method;
	}

	/**
	 * Uses only fields declared on the current class, not inherited ones, and drops those that
	 * `isActionAttribute` marks.
	 */
	protected List<Field> filterFields() {
		LinkedList<Field> results = new LinkedList<Field>();

		Field[] fields = _jaxbClass.getDeclaredFields();
		for (Field field : fields) {
			if (!isActionAttribute(field)) {
				results.add(field);
			}
		}

		return results;
	}

	protected boolean isArray(Field field) {
		Class<?> type = field.getType();
		return type.isArray() || Collection.class.isAssignableFrom(type);
	}

	/**
	 * Returns the first type argument, so List<Foo> gives Foo, List<? extends Foo> gives Foo and
	 * List<JAXBElement<Foo>> gives JAXBElement. Arrays and raw types return the declared type itself.
	 */
	protected Class<?> getGenericType(Field field) {

		if (field.getGenericType() instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) field
					.getGenericType();
			// Only the first type argument is read, so a `Map<K, V>` field gives `K`.
			java.lang.reflect.Type argument = ptype.getActualTypeArguments()[0];
			if (argument instanceof WildcardType) {
				argument = ((WildcardType) argument).getUpperBounds()[0];
			}
			if (argument instanceof ParameterizedType) {
				argument = ((ParameterizedType) argument).getRawType();
			}
			return (Class<?>) argument;
		} else {
			return field.getType();
		}
	}

	/**
	 * Primitive and array types have no package, so they are never migration JAXB classes.
	 */
	protected boolean isMigrationJAXBClass(Class<?> testClass) {
		return testClass.getPackage() != null && testClass.getPackage().getName().startsWith(_jaxbBase);
	}

	protected String normalizeField(Field field) {
		Annotation anno = field.getAnnotations()[0];
		String name = field.getName();

		if (anno instanceof XmlElementRef) {
			XmlElementRef xmlElem = (XmlElementRef) anno;
			name = xmlElem.name();
		} else if (anno instanceof XmlElement) {
			XmlElement xmlRef = (XmlElement) anno;
			name = xmlRef.name();
		}
		name = name.replaceAll("-", "").replaceAll("_", "");
		char firstChar = Character.toUpperCase(name.charAt(0));
		return firstChar + name.substring(1);
	}

	/**
	 * Relies on the JAXB convention of an `ObjectFactory` class in the same package as the
	 * generated classes.
	 */
	protected Class<?> getFactory() throws ClassNotFoundException {
		String packageName = _jaxbClass.getPackage().getName();
		return Class.forName(packageName + ".ObjectFactory");
	}

	/**
	 * Adds a single-type, non-static import unless an equal declaration is already present; names
	 * starting with `java.lang` are skipped.
	 */
	protected void updateImports(String _class) {
		if (_class.startsWith("java.lang"))
			return;

		// print the call stack when this transformer is imported, to trace the caller
		if (_class.contains("accountmodel.AbstractAccountContactTransformer")) {
			try {
				throw new Exception();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		NameExpr name = nmEx(_class);
		ImportDeclaration _import = new ImportDeclaration(name, false, false);
		if (!_cu.getImports().contains(_import)) {
			_cu.getImports().add(_import);
		}
	}

	/**
	 * Returns the simple name, so callers can write the short type name once the import is in
	 * place.
	 */
	protected String updateImports(Class<?> type) {
		// Primitive and array types, such as byte[] of binary content, are not imported.
		if (type.getPackage() != null) {
			updateImports(type.getCanonicalName());
		}
		return type.getSimpleName();
	}

	/**
	 * Imports a generated class named `simpleName`, placed in the output package that corresponds
	 * to `baseType`'s JAXB package.
	 */
	protected void updateImports(Class<?> baseType, String simpleName) {
		updateImports(normalizePackage(baseType, _genBase) + "." + simpleName);
	}

	protected Parameter createParameter(String name, Class<?> type) {
		String simpleName = updateImports(type);
		ClassOrInterfaceType paramType = new ClassOrInterfaceType(simpleName);
		return ASTHelper.createParameter(paramType, name);
	}

	/**
	 * Declares a parameter whose type is a generated class, importing it from the output package
	 * mapped from `jaxbType`.
	 */
	protected Parameter createParameter(String name, Class<?> jaxbType,
			String simpleType) {
		String newClass = normalizePackage(jaxbType, _genBase) + "."
				+ simpleType;
		updateImports(newClass);

		ClassOrInterfaceType paramType = new ClassOrInterfaceType(simpleType);
		return ASTHelper.createParameter(paramType, name);
	}

	/**
	 * The primitive keyword is printed as the type name, so no import is needed.
	 */
	protected Parameter createParameter(String name, PrimitiveType type) {
		ClassOrInterfaceType paramType = new ClassOrInterfaceType(
				type.toString());
		return ASTHelper.createParameter(paramType, name);
	}

	/**
	 * Matches JAXB list wrappers, meaning classes whose sole declared field is a collection named
	 * `entry`.
	 */
	protected boolean isCollapsable(Class<?> fieldType) {
		Field[] fields = fieldType.getDeclaredFields();
		return fields.length == 1 && fields[0].getName().equals("entry")
				&& Collection.class.isAssignableFrom(fields[0].getType());
	}

	/**
	 * Example: nested class `Account$Address` gives `AccountAddress`, with the package stripped
	 * and `$` removed.
	 */
	protected String innerName(Class<?> clazz) {
		return normalizeName(clazz).replace("$", "");
	}

	/**
	 * The name must be non-empty, otherwise `charAt(0)` throws.
	 */
	protected String camelName(String name) {
		char lowerChar = Character.toLowerCase(name.charAt(0));
		return lowerChar + name.substring(1);
	}

	protected String camelName(Class<?> clazz) {
		return camelName(innerName(clazz));
	}

	protected String getJAXCreatorName(Field field) {
		return innerName(getWorkingClass()) + normalizeField(field);
	}

	/**
	 * Emits `if (LOG.isDebugEnabled()) { LOG.debug("message"); }`. The generated class must
	 * declare `LOG`. The message is placed verbatim inside a string literal, so it must not
	 * contain quotes or backslashes.
	 */
	protected void addDebugMessage(BlockStmt block, String message) {
		NameExpr nameExpr = nmEx("LOG.isDebugEnabled()");
		BlockStmt ifBody = new BlockStmt();
		IfStmt debugCheck = new IfStmt(nameExpr, ifBody, null);
		ASTHelper.addStmt(block, debugCheck);
		String statement = "LOG.debug(\"" + message + "\")";
		ASTHelper.addStmt(ifBody, nmEx(statement));
	}

	/**
	 * Example: `_jaxbClass` is `com.x.jaxb.acct.Account`, `_jaxbBase` is `com.x.jaxb` and base is
	 * `com.x.gen`. This gives `com.x.gen.acct.` + prefix + `Account` + suffix.
	 */
	protected String normalizeClass(String base, String prefix, String suffix) {
		return normalizePackage(_jaxbClass, base) + "." + prefix
				+ innerName(_jaxbClass) + suffix;
	}

	protected String getWorkingClassName() {
		return innerName(_jaxbClass);
	}

	protected NameExpr nmEx(String value) {
		return ASTHelper.createNameExpr(value);
	}

	/**
	 * Collects method names only, so overloads collapse into a single entry.
	 */
	protected Set<String> getAllMethodNames() {
		HashSet<String> existingTypes = new HashSet<String>();
		for (BodyDeclaration member : getMembers()) {
			if (!(member instanceof MethodDeclaration))
				continue;
			MethodDeclaration nextMethod = (MethodDeclaration) member;
			existingTypes.add(nextMethod.getName());
		}
		return existingTypes;
	}

	/**
	 * Recursion is depth-first. The class is marked complete before its children are visited,
	 * which ends cycles.
	 */
	private void generateClassAndChildren() throws IOException,
			ClassNotFoundException, ParseException {

		if (!_complete.contains(_jaxbClass.getName())) {
			log("generate [" + getClassName() + "]");
			// Both the file name and the package come from the current `_jaxbClass`, so they must
			// be computed before the recursion below reassigns it.
			String fileName = getClassName() + ".java";
			String genPackage = normalizePackage(_jaxbClass, _genBase);
			List<Field> fields = filterFields();

			// When the subclass filters a class out, no file is written, but its children are
			// still visited.
			if (!filterClass()) {
				loadOrCreateCU(genPackage, fileName);
				updateCompilationUnit(fields);
				createSourceFile(genPackage, fileName);
			}

			_complete.add(_jaxbClass.getName());
			// After each recursive call, `_jaxbClass` points at the last class visited below. The
			// loop relies only on the local `fields` list, so it still iterates the parent's
			// fields.
			for (Field field : fields) {
				Class<?> actualType = getGenericType(field);
				if (isMigrationJAXBClass(actualType)) {
					_jaxbClass = actualType;
					generateClassAndChildren();
				}
			}
		}
	}

	/**
	 * The import list is installed before the extends and implements lists are built, because
	 * `createTypeList` adds imports to `_cu`. The member list is set so that `getMembers` returns
	 * a list that can be added to.
	 */
	private void createBaseCompilationUnit() throws ClassNotFoundException {
		_cu = new CompilationUnit();
		String pack = normalizePackage(_jaxbClass, _genBase);
		_cu.setPackage(new PackageDeclaration(nmEx(pack)));
		ClassOrInterfaceDeclaration type = new ClassOrInterfaceDeclaration(
				getClassModifiers(), false, getClassName());

		type.setMembers(new LinkedList<BodyDeclaration>());
		LinkedList<ImportDeclaration> imports = new LinkedList<ImportDeclaration>();
		_cu.setImports(imports);

		if (StringUtils.isNotEmpty(getClassComment())) {
			type.setJavaDoc(new JavadocComment(getClassComment()));
		}
		if (getClassExtensions() != null) {
			type.setExtends(createTypeList(getClassExtensions()));
		}

		if (!ArrayUtils.isEmpty(getClassImplements())) {
			type.setImplements(createTypeList(getClassImplements()));
		}
		ASTHelper.addTypeDeclaration(_cu, type);

	}

	private void loadCompilationUnit(File lf) throws ParseException,
			IOException, ClassNotFoundException {
		// A parsed file that declares no type is rebuilt from scratch, and a missing import list
		// is replaced with an empty one so that `updateImports` can add to it.
		_cu = JavaParser.parse(lf);
		if (_cu.getTypes() == null) {
			createBaseCompilationUnit();
		}
		if (_cu.getImports() == null) {
			_cu.setImports(new LinkedList<ImportDeclaration>());
		}
	}

	private void loadOrCreateCU(String genPackage, String fileName)
			throws IOException, ClassNotFoundException, ParseException {

		// The package name becomes a directory path under the result directory, the same layout
		// that `createSourceFile` writes to.
		File directory = new File(_resultDir, genPackage.replace('.', '/'));
		File loadFile = new File(directory, fileName);
		if (loadFile.exists()) {
			loadCompilationUnit(loadFile);
		} else {
			createBaseCompilationUnit();
		}
	}

	/**
	 * Example: `com.x.jaxb.acct.Account$Address`, with `_jaxbBase` `com.x.jaxb` and base
	 * `com.x.gen`, gives the simple path `Account.Address`. The canonical name becomes
	 * `com.x.gen.acct.Account.Address`, and stripping the trailing class path leaves
	 * `com.x.gen.acct`.
	 */
	private String normalizePackage(Class<?> clazz, String base) {
		String simpleName = normalizeName(clazz).replace("$", ".");

		String canonicalName = clazz.getCanonicalName();
		canonicalName = canonicalName.replace(_jaxbBase, base);
		return canonicalName.replaceFirst("." + simpleName + "$", "");
	}

	/**
	 * Keeps the binary name after the last dot, so a nested class keeps its `$` separator, as in
	 * `Account$Address`.
	 */
	private String normalizeName(Class<?> clazz) {

		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Each class is imported and then referred to by its simple name.
	 */
	private List<ClassOrInterfaceType> createTypeList(Class<?>... classes)
			throws ClassNotFoundException {
		ArrayList<ClassOrInterfaceType> results = new ArrayList<ClassOrInterfaceType>();
		for (Class<?> _class : classes) {
			String name = updateImports(_class);
			results.add(new ClassOrInterfaceType(name));
		}
		return results;
	}

	private boolean isActionAttribute(Field field) {
		Annotation[] annotations = field.getAnnotations();
		if (annotations.length < 1)
			return false;

		Annotation annotation = annotations[0];
		if (annotation.annotationType() != XmlAttribute.class)
			return false;
		XmlAttribute attribute = (XmlAttribute) annotation;
		return attribute.name().equals("action");
	}

	private void createSourceFile(String genPackage, String fileName)
			throws BuildException {
		FileWriter writer = null;
		try {
			// Missing package directories are created, and any existing file is overwritten with
			// the printed AST.
			File directory = new File(_resultDir, genPackage.replace('.', '/'));
			directory.mkdirs();
			File resultFile = new File(directory, fileName);
			writer = new FileWriter(resultFile);
			writer.write(_cu.toString());
		} catch (IOException e) {
			throw new BuildException(e);
		} finally {
			// Closes the writer even when opening it failed and it is still null.
			IOUtils.closeQuietly(writer);
		}
	}

	protected List<Type> loadTypeArgs(Class<?>[] typeArgs) {
		// Returns null rather than an empty list, so callers skip `setTypeArgs` and no empty angle
		// brackets are printed.
		if (ArrayUtils.isEmpty(typeArgs))
			return null;
		List<Type> results = new ArrayList<Type>(typeArgs.length);
		for (Class<?> typeArg : typeArgs) {
			results.add(new ClassOrInterfaceType(updateImports(typeArg)));
		}
		return results;
	}

	private List<BodyDeclaration> getMembers() {
		// Returns the live member list of the first type in `_cu`, so callers that add to it
		// change the AST directly.
		return ((TypeDeclaration) _cu.getTypes().get(0)).getMembers();
	}

}
