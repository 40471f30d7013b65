/*
 * Builds the source of an abstract transformer class for the current working class, named
 * Abstract<working name>Transformer, extending TransformerBase and headed by a do-not-edit
 * warning. updateCompilationUnit runs a fixed sequence of builders that add fields, accessor
 * methods, one add or set method per field, and then the nillifyEmpty, getResult, reset and
 * checkResult helpers. The generated methods share the _result and _factory fields, and every
 * generated add or set method calls checkResult before writing into _result, so the result object
 * is created lazily on first use. Each method body is assembled as JavaParser AST nodes from
 * expression strings passed through nmEx.
 */
package com.talvobex.pc.dm.generator;

import com.talvobex.pc.dm.exception.TRException;
import com.talvobex.pc.dm.util.ParentHierachy;
import com.talvobex.pc.dm.util.TransformerBase;

import japa.parser.ASTHelper;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.ModifierSet;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.expr.NameExpr;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.stmt.IfStmt;
import japa.parser.ast.type.ClassOrInterfaceType;
import japa.parser.ast.type.Type;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * 
 * Abstract generator.
 *
 */
public class AbstractGenerator extends GeneratorBase {

	@Override
	protected int getClassModifiers() {
		return PUBLIC_ABSTRACT;
	}

	@Override
	protected String getClassName() {
		// For a working class named Order, the generated class is AbstractOrderTransformer, and
		// the same name is embedded in every generated debug message.
		return "Abstract" + getWorkingClassName() + "Transformer";
	}

	@Override
	protected String getClassComment() {
		// The leading newline and the " * " prefixes lay the text out as separate lines of a block
		// comment in the generated source.
		return 	"\n" +
				" * WARNING : DO NOT MODIFY DIRECTLY.\n" +
				" * This is a generated class. Any changes will be overwritten on\n" +
				" * regeneration. Please change generator class.\n " ;
	}

	@Override
	protected Class<?>[] getClassImplements() {
		return null;
	}

	@Override
	protected Class<?> getClassExtensions() {
		return TransformerBase.class;
	}

	@Override
	protected boolean filterClass() {
		return isCollapsable(getWorkingClass());
	}

	/* (non-Javadoc)
	 * @see com.talvobex.pc.dm.generator.GeneratorBase#updateCompilationUnit(java.util.List)
	 */
	@Override
	protected void updateCompilationUnit(List<Field> pFields) throws ClassNotFoundException {

		// createOtherFields and createFactory can throw ClassNotFoundException while resolving the
		// factory class, which propagates out of this method and stops generation before the
		// per-field methods are built.
		createDeltaCompare(pFields);
		createOtherFields();
		createTransformMethods();
		createGetKey();
		createGetComplexChildren();
		createFactory();

		// A field whose generic type is a migration JAXB class gets a method that runs a nested
		// child transformer; any other field gets a null-checked setter, and the continue keeps a
		// field from getting both.
		for (Field field : pFields) {

			Class<?> type = getGenericType(field);

			if (isMigrationJAXBClass(type)) {
				createJAXBAdd(field, type);
				continue;
			}

			createPrimitiveAdd(field, type);
		}
		
		createNillify(pFields);
		createGetResult();
		createReset();
		createCheckResult();
	}

	/**
	 * Builds the initializer text for _complexChildren from the names of the JAXB-typed fields
	 * only; for fields a (JAXB), b (String) and c (JAXB), the text becomes Arrays.asList("a","c").
	 */
	private void createDeltaCompare(List<Field> pFields) {

		updateImports(List.class);
		updateImports(Arrays.class);
		String varType = List.class.getSimpleName();
		List<Type> typeArgs = loadTypeArgs(new Class<?>[] {String.class});
		StringBuilder expressionStr = new StringBuilder("Arrays.asList(");
		for (Field field : pFields) {
			if (!isMigrationJAXBClass(getGenericType(field))) continue;
			expressionStr.append('"');
			expressionStr.append(field.getName());
			expressionStr.append('"');
			expressionStr.append(',');
		}
		// Every appended name leaves a trailing comma to strip, but when no field qualified the
		// last character is still '(' and nothing is removed, giving Arrays.asList().
		if (expressionStr.charAt(expressionStr.length()-1) != '(') expressionStr.deleteCharAt(expressionStr.length()-1);
		expressionStr.append(')');
		NameExpr expression = nmEx(expressionStr.toString());
		String comment = " Comparison fields for diff ";
		// Declared static, so one name list is shared by all instances of the generated class; the
		// generated getComplexChildren returns this list.
		findOrAddField(PRIVATE_STATIC, varType, typeArgs, "_complexChildren", comment, expression);
	}

	private void createOtherFields() throws ClassNotFoundException {
		String name = "_factory";
		String comment = " Object creation factory ";
		// _factory is built with an initializer, while _result below is left uninitialized;
		// _result stays null until the generated checkResult creates it and is reset to null by
		// the generated reset.
		findOrAddObjectField(ModifierSet.PRIVATE, getFactory(), null, name, comment);

		name = "_result";
		comment = " The result from transformation ";
		findOrAddNonInitField(ModifierSet.PRIVATE, getWorkingClass(), null, name, comment);
	}

	/**
	 * Declares the two abstract hooks that concrete subclasses implement; the generated JAXB add
	 * methods call them on a child transformer, simple data first and children second.
	 */
	private void createTransformMethods() {
		String comment = "\n" +
						 "     * Transform simple fields\n" +
						 "     ";
		findOrAddMethod(PUBLIC_ABSTRACT,
				        ASTHelper.VOID_TYPE,
				        "transformSimpleData",
				        null,
				        comment,
				        new Class<?>[] {TRException.class});

		comment = "\n" +
					"     * Transform complex children\n" +
					"     ";
		findOrAddMethod(PUBLIC_ABSTRACT,
						ASTHelper.VOID_TYPE,
		        "transformChildren",
		        null,
		        comment,
		        new Class<?>[] {TRException.class});
	}

	private void createGetKey() {

		String comment = "\n" +
						 "     * Override this function to produce identifier keys.\n" +
						 "     * Enables delta generation for this entity.\n" +
						 "     ";
		// The generated getKey returns null by default, and its comment tells subclasses to
		// override it to produce identifier keys.
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
							      new ClassOrInterfaceType("String"),
							      "getKey",
								  null,
								  comment,
								  null);

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		ASTHelper.addStmt(block, nmEx("return null"));
	}

	private void createGetComplexChildren() {

		String comment = "\n" +
				 "     * Return the children elements.\n" +
				 "     ";
		ClassOrInterfaceType type = new ClassOrInterfaceType(updateImports(List.class));
		type.setTypeArgs(loadTypeArgs(new Class<?>[] {String.class}));
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
			      type,
			      "getComplexChildren",
				  null,
				  comment,
				  null);

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		ASTHelper.addStmt(block, nmEx("return _complexChildren"));
	}

	private void createFactory() throws ClassNotFoundException {
		String comment = "\n" +
						 "     * Get the factory instance.\n" +
						 "     ";
		String factory = updateImports(getFactory());
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
				  new ClassOrInterfaceType(factory),
				  "getFactory",
				  null,
				  comment,
				  null);

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		ASTHelper.addStmt(block, nmEx("return _factory"));
	}

	/**
	 * Generates a method that takes a child transformer, hands it this transformer's context, runs
	 * it, and attaches its non-null result to _result, either appended to a collection wrapper or
	 * set directly; popKey is generated at the end of the outer body.
	 */
	private void createJAXBAdd(Field pField, Class<?> pType) {

		AbstJAXBMetaData md = new AbstJAXBMetaData(pField,pType);
		// The collapsable flag decides both this comment word and the code shape generated below:
		// appending into an entry list versus a single setter call.
		String commentType = md._isCollapsable ? "Add" : "Set";

		String comment = new StringBuilder()
			.append("\n")
			.append("     * ")
			.append(commentType)
			.append(" ")
			.append(md._primaryType)
			.append("\n")
			.append("     ")
			.toString();

		// The method name is the metadata's method prefix followed by its primary type name, so a
		// prefix "add" with type Item gives addItem.
		String name = md._methodStart + md._primaryType;
		Parameter param = createParameter("transformer", md._workingClass, md._transformerType);
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
				                                   ASTHelper.VOID_TYPE,
				                                   name,
				                                   new Parameter[] {param},
				                                   comment,
				                                   new Class<?>[] {TRException.class});
		BlockStmt block = new BlockStmt();
		method.setBody(block);

		// These setter calls are placed before transformSimpleData, so the child already holds the
		// key list, working set, statistics, and this transformer's working reference as its
		// parent when its transform steps run.
		ASTHelper.addStmt(block, nmEx("transformer.setKeyList(getKeyList())"));
		ASTHelper.addStmt(block, nmEx("transformer.setWorkingSet(getWorkingSet())"));
		ASTHelper.addStmt(block, nmEx("transformer.setParentRef(getWorkingRef())"));
		ASTHelper.addStmt(block, nmEx("transformer.setStatistics(getStatistics())"));
		ASTHelper.addStmt(block, nmEx("transformer.transformSimpleData()"));
		ASTHelper.addStmt(block, nmEx("transformer.setCurrentKey()"));
		ASTHelper.addStmt(block, nmEx("transformer.transformChildren()"));

		updateImports(md._workingClass);
		// The local variable name is the camel-cased working type, so the generated statement
		// reads, for example, Item item = transformer.getResult().
		String resultVarName = camelName(md._workingType);
		String resultDef = md._workingType + " " + resultVarName;
		String nextExpr = resultDef + " = transformer.getResult()";
		ASTHelper.addStmt(block, nmEx(nextExpr));

		// When the child produced no result, nothing is attached to _result and checkResult is not
		// called, but transformer.popKey() below still runs.
		NameExpr nameExpr = nmEx(resultVarName + " != null");
		BlockStmt ifBody = new BlockStmt();
		ASTHelper.addStmt(block, new IfStmt(nameExpr, ifBody, null));

		String message = getClassName() + "." + name + " - process item";
		addDebugMessage(ifBody, message);

		ASTHelper.addStmt(ifBody, nmEx("checkResult()"));
		ASTHelper.addStmt(ifBody, nmEx("transformer.addWorkingItem(" + resultVarName + ")"));

		// In the collapsable branch, _result holds a JAXBElement wrapping an entry list. On first
		// use the code creates an entry through the factory and stores it wrapped; later calls
		// reuse the existing wrapper's value.
		if(md._isCollapsable) {

			String simpleName = normalizeField(pField);
			updateImports(pType);
			updateImports(JAXBElement.class);

			nextExpr = "JAXBElement<" + pType.getSimpleName()+ "> result = _result.get" + simpleName + "()";
			ASTHelper.addStmt(ifBody, nmEx(nextExpr));

			nextExpr = pType.getSimpleName() + " resultEntry";
			ASTHelper.addStmt(ifBody, nmEx(nextExpr));

			nameExpr = nmEx("result == null");
			BlockStmt collBody = new BlockStmt();
			BlockStmt collElseBody = new BlockStmt();
			IfStmt collCheck = new IfStmt(nameExpr, collBody, collElseBody);
			ASTHelper.addStmt(ifBody, collCheck);

			nextExpr = "resultEntry = _factory.create" + getJAXCreatorName(pField) + "()";
			ASTHelper.addStmt(collBody, nmEx(nextExpr));

			nextExpr = "_result.set" + simpleName + "(_factory.create" + getJAXCreatorName(pField) + "(resultEntry))";
			ASTHelper.addStmt(collBody, nmEx(nextExpr));

			nextExpr = "resultEntry = result.getValue()";
			ASTHelper.addStmt(collElseBody, nmEx(nextExpr));

			// This statement goes into ifBody after the if/else, so the child result is appended
			// in both cases, whether the wrapper was just created or already existed.
			nextExpr = "resultEntry.getEntry().add(" + resultVarName + ")";
			ASTHelper.addStmt(ifBody, nmEx(nextExpr));

		} else {
			// In the non-collapsable branch, the child result is wrapped by the field's factory
			// create method and passed to the same-named setter on _result, so the value is
			// replaced rather than accumulated.
			String setter = "_result." + name + "(_factory.create" +
					     getJAXCreatorName(pField) + "(" + resultVarName + "))";
			ASTHelper.addStmt(ifBody, nmEx(setter));
		}

		ASTHelper.addStmt(block, nmEx("transformer.popKey()"));
	}

	/**
	 * Generates set<Field>(value), which does nothing for a null argument; otherwise it ensures
	 * _result exists and stores the value wrapped by the factory, so clearing a value to null is
	 * left to nillifyEmpty.
	 */
	private void createPrimitiveAdd(Field pField, Class<?> pType) {

		String comment = new StringBuilder()
			.append("\n")
			.append("     * Set the ")
			.append(camelName(pField.getName()))
			.append("\n")
			.append("     ")
			.toString();

		String simpleName = normalizeField(pField);
		String name = "set" + simpleName;
		Parameter param = createParameter(pField.getName(), pType);
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
				                                   ASTHelper.VOID_TYPE,
				                                   name,
				                                   new Parameter[] {param},
				                                   comment,
				                                   new Class<?>[] {TRException.class});

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		NameExpr nameExpr = nmEx(pField.getName() + " != null");
		BlockStmt ifBody = new BlockStmt();
		IfStmt nullCheck = new IfStmt(nameExpr, ifBody, null);

		// The escaped quotes make the generated message a runtime concatenation; for a field name
		// in AbstractOrderTransformer it becomes "AbstractOrderTransformer.setName - process [" +
		// name + "]".
		String message = getClassName() + "." + name + " - process [\" + " + pField.getName() + " + \"]";
		addDebugMessage(ifBody, message);

		ASTHelper.addStmt(ifBody, nmEx("checkResult()"));

		String setter = "_result." + name + "(_factory.create" +
					     getJAXCreatorName(pField) + "(" + pField.getName() + "))";
		ASTHelper.addStmt(ifBody, nmEx(setter));

		ASTHelper.addStmt(block,  nullCheck);
	}
	
	/**
	 * Generates nillifyEmpty, which looks for simple fields that were set in the original object
	 * but are null in the new one. Each such field is written as an explicit nil element on a
	 * clone of the new object. If no field qualifies, the new object itself is returned unchanged.
	 */
	private void createNillify(List<Field> pFields) throws ClassNotFoundException {
		String comment =
				"\n     * Set values that were switched to null from the prior graph\n     ";
		String simpleName = getWorkingClass().getSimpleName();
		Parameter firstParam = createParameter("originalObj", Object.class);
		Parameter secondParam = createParameter("newValObj", Object.class);
		Parameter[] params = new Parameter[] {firstParam, secondParam};
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
					  new ClassOrInterfaceType(simpleName),
					  "nillifyEmpty",
					  params,
					  comment,
					  null);
		BlockStmt block = new BlockStmt();
		method.setBody(block);
		ASTHelper.addStmt(block, nmEx(simpleName + " result = null"));
		// Both arguments are cast to the working class, so the generated method fails with
		// ClassCastException if either object is of another type.
		ASTHelper.addStmt(block, 
			nmEx(simpleName + " original = (" + simpleName + ") originalObj"));
		ASTHelper.addStmt(block, 
			nmEx(simpleName + " newVal = (" + simpleName + ") newValObj"));
		BlockStmt ifBody;
		for (Field field : pFields) {
        	Class<?> type = getGenericType(field);
			if (!isMigrationJAXBClass(type)) {
			// Only simple (non JAXB) fields are nillified here
        		String normal = normalizeField(field);
				String expr = "original.get" + normal + "() != null && "
									+ "newVal.get" + normal + "() == null";
        		NameExpr nameExpr = nmEx(expr);
        		ifBody = new BlockStmt();
        		IfStmt nullCheck = new IfStmt(nameExpr, ifBody, null);
        		ASTHelper.addStmt(block, nullCheck);
        		// The clone is made only for the first field that was nulled; later fields write
        		// into that same clone, and newVal itself is never modified.
        		expr = "if (result == null) result = (" + simpleName + ") newVal.clone()";
				ASTHelper.addStmt(ifBody, nmEx(expr));

        		updateImports(JAXBElement.class);
        		// The factory wraps a null value and setNil(true) marks it, so the field is
        		// carried as an explicit nil rather than simply left empty.
        		expr = "JAXBElement<" + 
					updateImports(type) + "> " + field.getName() + " = _factory.create" +
						getJAXCreatorName(field) + "(null)";
				ASTHelper.addStmt(ifBody, nmEx(expr));
        		expr = field.getName() + ".setNil(true)";
				ASTHelper.addStmt(ifBody, nmEx(expr));
        		expr = "result.set" + normal + "(" + field.getName() + ")";
				ASTHelper.addStmt(ifBody, nmEx(expr));
			}
		}
		ASTHelper.addStmt(block, nmEx("return result != null ? result : newVal"));
	}
	
	private void createGetResult() {

		String comment = "\n" +
						 "     * Retrieve the result after processing\n" +
						 "     ";
		// Generated as final, so subclasses cannot change how the result is handed back; it
		// returns _result as-is, which may be null if no setter ran.
		MethodDeclaration method = findOrAddMethod(PUBLIC_FINAL,
			      new ClassOrInterfaceType(updateImports(getWorkingClass())),
			      "getResult",
				  new Parameter[0],
				  comment,
				  null);
		BlockStmt block = new BlockStmt();
		method.setBody(block);

		String message = getClassName() + ".getResult - returning result";
		addDebugMessage(block, message);

		ASTHelper.addStmt(block, nmEx("return _result"));
	}

	private void createReset() {
		String comment = "\n" +
						 "     * Reset the transformer\n" +
						 "     ";
		MethodDeclaration method = findOrAddMethod(ModifierSet.PUBLIC,
				ASTHelper.VOID_TYPE,
				"reset",
				null,
				comment,
				null);

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		// Clearing both fields makes the next checkResult call build a fresh result object and a
		// fresh ParentHierachy, so a transformer can be reused for another item.
		ASTHelper.addStmt(block, nmEx("_result = null"));
		ASTHelper.addStmt(block, nmEx("setWorkingRef(null)"));
	}

	/**
	 * Generates the lazy initializer that every add and set method calls. It creates _result first
	 * and counts each creation under the class's canonical name, then builds the working reference
	 * from the parent reference and that result.
	 */
	private void createCheckResult() {
		String comment = "\n" +
				 "     * Convenience. Check to make sure result objects are instantiated\n" +
				 "     ";
		MethodDeclaration method = findOrAddMethod(ModifierSet.PRIVATE,
				ASTHelper.VOID_TYPE,
				"checkResult",
				null,
				comment,
				null);

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		BlockStmt ifBody = new BlockStmt();
		IfStmt createCheck = new IfStmt(nmEx("_result == null"), ifBody, null);

		String message = getClassName() + ".checkResult - create result";
		addDebugMessage(ifBody, message);
		ASTHelper.addStmt(block, createCheck);
		ASTHelper.addStmt(ifBody, nmEx("_result = _factory.create" + innerName(getWorkingClass()) + "()"));
		ASTHelper.addStmt(ifBody, nmEx("incrementEntityCount(this.getClass().getCanonicalName())"));

		// This check comes after result creation, so the ParentHierachy built here always wraps a
		// non-null _result; it is skipped when a working reference already exists, even after
		// _result was recreated.
		ifBody = new BlockStmt();
		IfStmt workingCheck = new IfStmt(nmEx("getWorkingRef() == null"), ifBody, null);
		ASTHelper.addStmt(block, workingCheck);

		message = getClassName() + ".checkResult - create working reference";
		addDebugMessage(ifBody, message);
		updateImports(ParentHierachy.class);
		ASTHelper.addStmt(ifBody, nmEx("setWorkingRef(new ParentHierachy(getParentRef(), _result))"));
	}

	/**
	 * Overrides the metadata's class naming so that names it builds for a prefix follow the same
	 * Abstract<prefix>Transformer pattern as getClassName above.
	 */
	private class AbstJAXBMetaData extends JAXBMetaData {

		protected AbstJAXBMetaData(Field pField, Class<?> pType) {
			super(pField, pType);
		}

		@Override
		protected String getClassName(String pPrefix) {
			return "Abstract" + pPrefix + "Transformer";
		}
	}

}
