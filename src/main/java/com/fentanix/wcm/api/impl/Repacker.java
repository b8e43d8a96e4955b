package com.fentanix.wcm.api.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantMethodType;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.FieldOrMethod;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Command line tool that converts a .class file into a .class file, or a .jar
 * file into a .jar file, repacking the class references inside the classes,
 * i.e. the parts that refer to java types (class names, method and field
 * signatures).
 * 
 * Every occurrence of the source package prefix in those java types is
 * replaced by the target package prefix.
 */
public class Repacker {
	private static final String JAR_SUFFIX = ".jar";
	private static final String CLASS_SUFFIX = ".class";
	private int verbose = 0;
	private boolean skipAttributes = false;
	private boolean skipStrings = true;
	private boolean skipJarpaths = false;
	
	/** original package to repack, e.g. com/fentanix/wcm/api */
	private String srcPrefixSlash = null;
	/** alt spelling of single package to repack, e.g. com.fentanix.wcm.api */
	private String srcPrefixDot = null;
	/** target new package, e.g. com/fentanix/wcm/api/impl */
	private String tgtPrefixSlash = null;	
	/** alt spelling of target new package, e.g. com.fentanix.wcm.api.impl */
	private String tgtPrefixDot = null;
	private String inFileName = null;
	private String outFileName = null;
	/**
	 * Holds the UTF8 constants of the current class that were already rewritten. The target
	 * usually starts with the source (com/fentanix/wcm/api into com/fentanix/wcm/api/impl), so a
	 * second pass over a shared constant would give .../api/impl/impl/Document.
	 */
	private Set alreadyConverted = new HashSet();

	public static void main(String[] args) throws IOException {

		Repacker r = new Repacker();
		if (!r.parseArgs(args)) {
			System.err
					.println("usage: Repacker [-v ...] [-a][-p][-z] -s srcPrefixSlash -t tgtPrefixSlash -i inClassOrJar -o outFileName");
			System.err
					.println("           -v, -v -v, -v -v -v == verbosity");
			System.err.println("           -a == skip repacking attributes");
			System.err.println("           -p == don't modify non-class paths within JARs");
			System.err.println("           -z == also repack String constants");
			System.exit(1);
		}

		r.repack();
	}	
	
	private boolean parseArgs(String args[]) {
		String arg = null;
		
		for (int i = 0; i < args.length; i++) {
			arg = args[i];
			// The source may be given with dots or slashes; both spellings are derived from it.
			if (arg.equals("-s")) {
				i++;								
				String tmp = args[i];
				this.srcPrefixSlash = dotSlash(tmp);
				this.srcPrefixDot = slashDot(tmp);
			} else if (arg.equals("-t")) {
				i++;
				String tmp = args[i];
				this.tgtPrefixSlash = dotSlash(tmp);
				this.tgtPrefixDot = slashDot(tmp);
			} else if (arg.equals("-i")) {
				i++;
				this.inFileName = args[i];
			} else if (arg.equals("-o")) {
				i++;
				this.outFileName = args[i];
			} else if (arg.equals("-a")) {
				this.skipAttributes = true;
			} else if (arg.equals("-p")) {
				this.skipJarpaths = true;
			} else if (arg.equals("-z")) {
				this.skipStrings = false;
			} else if (arg.equals("-v")) {
				this.verbose++;
			} else {
				System.err.println("Don't know what this is: " + arg);
				return false;
			}
		}
		
		if (this.srcPrefixSlash == null || this.tgtPrefixSlash == null ||
				this.inFileName == null || this.outFileName == null) {
			System.err.println("A required argument was not provided");
			return false;
		}
		else if ((this.inFileName.endsWith(".jar") && this.outFileName.endsWith(".class")) ||
				(this.inFileName.endsWith(".class") && this.outFileName.endsWith(".jar"))) {
			System.err.println("Can't convert a JAR to a CLASS or vice versa.");
			return false;
		}
		// --------------------------------------------------------------
		//  Make sure the output file name has the input's suffix
		// --------------------------------------------------------------		
		else if (this.inFileName.endsWith(".jar")) {
			// The output keeps the input's kind; a missing suffix is appended.
			if (!this.outFileName.endsWith(".jar"))
					this.outFileName = this.outFileName + ".jar";
		}
		else if (this.inFileName.endsWith(".class")) {
			if (!this.outFileName.endsWith(".class"))
				this.outFileName = this.outFileName + ".class";			
		}
		else {
			System.err.println("Input file must be a JAR or CLASS file.");
			return false;
		}
		
		return true;
	}
	
	private void repack() throws IOException {
		
		if (this.inFileName.endsWith(CLASS_SUFFIX))
			this.repackClassFile(this.inFileName);
		else if (this.inFileName.endsWith(JAR_SUFFIX))
			this.repackJarFile(this.inFileName);		
	}
	
	private void repackJarFile(String jarName) throws IOException {
		
		JarFile jar = new JarFile(jarName);
		try {
		Enumeration enu = jar.entries();
		// The output is built entry by entry, in the input's order.
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(this.outFileName));
		try {
		while (enu.hasMoreElements()) {
			
			// --------------------------------------------------------
			//  Read next JAR entry and process it	
			// --------------------------------------------------------
			ZipEntry ze = (JarEntry)enu.nextElement();
			String jarEntryName = ze.getName();
			byte[] clbData = null;
				
			if (jarEntryName.endsWith(CLASS_SUFFIX)) {
				
				if (verbose >= 1)
					System.out.println("Repacking " + jarName + " ... " + jarEntryName);
				
				// This constructor reads the class entry straight from the JAR file.
				ClassParser cp = new ClassParser(jarName, jarEntryName);
				JavaClass jc = cp.parse();
				repackJavaClass(jc);
				
				clbData = jc.getBytes();
				
				// Class entries are renamed so their path matches the new package.
				String mungedName = munge(jarEntryName, '/');
				JarEntry outjen = new JarEntry(mungedName);
				jos.putNextEntry(outjen);
				jos.write(clbData);
				jos.closeEntry();						
			}
			else {
				if (verbose >= 1)
					System.out.println("Copying   " + jarName + " ... " + jarEntryName);
				
				String outName = jarEntryName;
				// Non-class entries are moved to the new package path as well, unless -p was
				// given.
				if (!this.skipJarpaths)
					outName = munge(jarEntryName, '/');
				
				JarEntry outjen = new JarEntry(outName);
				jos.putNextEntry(outjen);
				InputStream is = jar.getInputStream(ze);
				int read = 0;
				byte[] buf = new byte[10240];
				// Copies until end of stream; read returns -1 there.
				while((read = is.read(buf)) > 0)
					jos.write(buf, 0, read);
				jos.closeEntry();
			}
		}	
		} finally {
			jos.close();
		}
		} finally {
			jar.close();
		}
	}
	
	private void repackClassFile(String classFileName) throws IOException {
		
		if (verbose >= 1)
			System.out.println("Repacking " + classFileName);		
		
		ClassParser cp = new ClassParser(classFileName);
		JavaClass jc = cp.parse();
		repackJavaClass(jc);
		
		// Only a single class is written, to the output name as given; it is not moved into a
		// package directory.
		jc.dump(this.outFileName);
	}
	
	/**
	 *  Repacks the constant pool, attributes, methods and fields of a class.
	 */
	private void repackJavaClass(JavaClass jc) {

		// The set refers to constants of one class's pool, so it is emptied before and after each
		// class.
		this.alreadyConverted.clear();		
		ConstantPool cp = jc.getConstantPool();
		// Slot 0 and the slot after each long or double are null; instanceof is false for null, so
		// repackConstant skips them.
		Constant constPoTab[] = cp.getConstantPool();
		for (int i = 0; i < constPoTab.length; i++)
			repackConstant(cp, constPoTab[i]);
		
		Attribute[] attribEntries = jc.getAttributes();
		for (int i = 0; i < attribEntries.length; i++)
			repackAttribute(cp, attribEntries[i]);
		
		Method[] methodEntries = jc.getMethods();
		for (int i = 0; i < methodEntries.length; i++)
			repackMethod(cp, methodEntries[i]);

		Field[] fieldEntries = jc.getFields();
		for (int i = 0; i < fieldEntries.length; i++)
			this.repackField(cp, fieldEntries[i]);
		
		if (verbose >= 2)
			System.out.println(cp);
		
		this.alreadyConverted.clear();
	}
	
	private void repackConstant(ConstantPool cp, Constant constant) {
		
		// NameAndType carries a method or field descriptor, which needs type-wise rewriting rather
		// than a plain prefix replacement.
		if (constant instanceof ConstantClass)
			repackClassNameByIndex(cp, ((ConstantClass)constant).getNameIndex());
		else if (constant instanceof ConstantNameAndType)
			repackSignatureByIndex(cp, ((ConstantNameAndType)constant).getSignatureIndex());
		else if (constant instanceof ConstantMethodType)
			repackSignatureByIndex(cp, ((ConstantMethodType)constant).getDescriptorIndex());
		else if (constant instanceof ConstantString)
		{
			int stringIndex = ((ConstantString)constant).getStringIndex();
			// String literals are left alone unless -z was given, since they may be ordinary text
			// that merely starts with the prefix.
			if (!this.skipStrings)
				repackStringByIndex(cp, stringIndex);
		}
	}
	
	private void repackAttribute(ConstantPool cp, Attribute attrib) {
		
		// With -a, generic Signature attributes keep the old package names.
		if (skipAttributes)
			return;
		
		if (attrib instanceof Signature)
			repackGenericByIndex(cp, ((Signature)attrib).getSignatureIndex());
	}
	
	/**
	 * Repacks the generic signature stored in the UTF8 constant at the given index.
	 */
	private void repackGenericByIndex(ConstantPool cp, int signatureIndex) {

		if (signatureIndex <= 0)
			return;
		
		ConstantUtf8 cUtf8 = (ConstantUtf8)cp.getConstant(signatureIndex);
		if (this.alreadyConverted.contains(cUtf8))
			return;
		this.alreadyConverted.add(cUtf8);
		
		String before = cUtf8.getBytes();
		StringBuffer buf = new StringBuffer();
		int i = 0;
		// Formal type parameters: an identifier, then bounds each introduced by ':'.
		if (before.charAt(0) == '<') {
			buf.append('<');
			i = 1;
			while (before.charAt(i) != '>') {
				int colon = before.indexOf(':', i);
				buf.append(before.substring(i, colon));
				i = colon;
				while (before.charAt(i) == ':') {
					buf.append(':');
					i++;
					if (before.charAt(i) != ':')
						i = repackGenericType(before, i, buf);
				}
			}
			buf.append('>');
			i++;
		}
		while (i < before.length()) {
			char c = before.charAt(i);
			if (c == '(' || c == ')' || c == '^') {
				buf.append(c);
				i++;
			} else
				i = repackGenericType(before, i, buf);
		}
		String after = buf.toString();
		if (!after.equals(before))
			setUtf8(cp, signatureIndex, after);
	}
	
	/**
	 * Copies the type signature starting at index i into buf with its class names repacked, and
	 * returns the index just after it.
	 */
	private int repackGenericType(String sig, int i, StringBuffer buf) {

		char c = sig.charAt(i);
		if (c == '[') {
			buf.append(c);
			return repackGenericType(sig, i + 1, buf);
		}
		if (c != 'L' && c != 'T') {
			buf.append(c);
			return i + 1;
		}
		int end = i + 1;
		while (sig.charAt(end) != ';' && sig.charAt(end) != '<')
			end++;
		// Type variable names are copied as they are.
		buf.append(c).append(c == 'L' ? munge(sig.substring(i + 1, end), '/') : sig.substring(i + 1, end));
		i = end;
		while (sig.charAt(i) != ';') {
			c = sig.charAt(i);
			if (c == '.') {
				end = i + 1;
				while (sig.charAt(end) != ';' && sig.charAt(end) != '<')
					end++;
				buf.append(sig.substring(i, end));
				i = end;
			} else if (c == '<' || c == '>' || c == '+' || c == '-' || c == '*') {
				buf.append(c);
				i++;
			} else
				i = repackGenericType(sig, i, buf);
		}
		buf.append(';');
		return i + 1;
	}
	
	private void repackMethod(ConstantPool cp, Method meth) {
		
		FieldOrMethod forM = meth;
		Attribute[] attribEntries = forM.getAttributes();
		for (int i = 0; i < attribEntries.length; i++)
			repackAttribute(cp, attribEntries[i]);
		
		// Null when the class was compiled without local variable debug information.
		LocalVariableTable lvt = meth.getLocalVariableTable();
		this.repackLocalVariableTable(cp, lvt);
		
		repackSignatureByIndex(cp, forM.getSignatureIndex());
	}

	private void repackField(ConstantPool cp, Field field) {
		
		FieldOrMethod forM = field;
		Attribute[] attribEntries = forM.getAttributes();
		for (int i = 0; i < attribEntries.length; i++)
			repackAttribute(cp, attribEntries[i]);
		
		repackSignatureByIndex(cp, forM.getSignatureIndex());
	}
	
	private void repackLocalVariableTable(ConstantPool cp, LocalVariableTable lvt) {
		
		if (lvt == null)
			return;
		
		LocalVariable[] entries = lvt.getLocalVariableTable();
		for (int i = 0; i < entries.length; i++)
		{
			repackSignatureByIndex(cp, entries[i].getSignatureIndex());
		}			
	}
	
	/**
	 * Repacks the type or method signature stored in the UTF8 constant at the
	 * given index.
	 */
	private void repackSignatureByIndex(ConstantPool cp, int signatureIndex) {

		// Index 0 is never a valid pool entry and marks "absent".
		if (signatureIndex <= 0)
			return;
		
		ConstantUtf8 cUtf8 = (ConstantUtf8)cp.getConstant(signatureIndex);
		// A descriptor constant may be shared by a NameAndType, a method, a field and a local
		// variable; it is rewritten once.
		if (this.alreadyConverted.contains(cUtf8))
			return;
		this.alreadyConverted.add(cUtf8);
		
		String constantSig = cUtf8.getBytes();		
		String after = null;
		
		// A leading '(' marks a method descriptor, e.g. (Lcom/fentanix/wcm/api/Doc;)V; anything
		// else is a single type descriptor.
		if (constantSig.charAt(0)=='(') {
			
			boolean changed = false;
			
			Type retType = Type.getReturnType(constantSig);
			Type newRetType = this.repackType(retType);
			// Works because repackType returns the very same instance when nothing changed.
			if (newRetType != retType) 
				changed = true;
			
			// ---------------------------------------------------------------------
			//  Walk over the Type's of all the method's arguments and repack 
			//  them where they need to be repacked, i.e. if they have a 
			//  munge-effect of some sort 
			// ---------------------------------------------------------------------
			Type[] argTypes = Type.getArgumentTypes(constantSig);
			Type[] newArgTypes = new Type[argTypes.length];
			for (int i = 0; i < argTypes.length; i++)
			{
				Type type = argTypes[i];
				Type newType = this.repackType(argTypes[i]);
				if (newType != type)
					changed = true;
				newArgTypes[i] = newType;
			}
			
			// The constant is only rewritten when at least one type changed.
			if (changed) {
				after = Type.getMethodSignature(newRetType, newArgTypes);
				setUtf8(cp, signatureIndex, after);
			}
		}
		else {
			Type type = Type.getType(constantSig);
			Type newType = repackType(type);			
			if (newType != type) {
				after = newType.getSignature();
				setUtf8(cp, signatureIndex, after);
			}			
		}
		
		if (after != null && verbose > 3)
			System.out.println(constantSig + " --> " + after);
	}
	
	/**
	 * Returns the repacked type, or the same instance if nothing changed.
	 */
	private Type repackType(Type type) {

		// Unchanged types come back as the same instance, and callers detect a change by reference
		// comparison.
		type.toString();
		
		if (type instanceof ObjectType) {
			ObjectType objType = (ObjectType)type;			
			String className = objType.getClassName();
			String newClassName = munge(className, '.');
			if (!className.equals(newClassName))
				return new ObjectType(newClassName);
		}
		// ---------------------------------------------------
		//  Arrays are repacked through their basic type
		// ---------------------------------------------------
		else if (type instanceof ArrayType) {
			ArrayType arrayType = (ArrayType)type;
			Type basicType = arrayType.getBasicType();
			Type newBasicType = this.repackType(basicType);
			// Only the element type is renamed; the dimension count is kept, so
			// [[Lcom/fentanix/wcm/api/X; becomes [[Lcom/fentanix/wcm/api/impl/X;.
			if (basicType != newBasicType) { // create new ArrayType
				return new ArrayType(newBasicType, arrayType.getDimensions());
			}
		}
		
		return type;
	}
	
	private void repackStringByIndex(ConstantPool cp, int stringIndex) {

		if (stringIndex <= 0)
			return;
		
		ConstantUtf8 cUtf8 = (ConstantUtf8)cp.getConstant(stringIndex);
		if (this.alreadyConverted.contains(cUtf8))
			return;
		this.alreadyConverted.add(cUtf8);
		
		String before = cUtf8.getBytes();
		String after = munge(before, '.');
		// Reference comparison is enough because munge returns its argument itself when there is
		// no match.
		if (after != before) {
			setUtf8(cp, stringIndex, after);
		}
	}	
	
	private void repackClassNameByIndex(ConstantPool cp, int nameIndex) {

		if (nameIndex <= 0)
			return;
		
		// Class constants hold internal names in slash form, hence the '/' spelling.
		ConstantUtf8 cUtf8 = (ConstantUtf8)cp.getConstant(nameIndex);
		if (this.alreadyConverted.contains(cUtf8))
			return;
		this.alreadyConverted.add(cUtf8);
		
		String before = cUtf8.getBytes();
		String after = before.startsWith("[") ? repackType(Type.getType(before)).getSignature() : munge(before,'/');
		if (!after.equals(before))
			setUtf8(cp, nameIndex, after);
	}

	/**
	 * Puts a UTF8 constant holding the new text into the pool slot, as the library's constants
	 * cannot be changed in place. The new constant counts as converted too, so a later visit of the
	 * same slot does not repack it a second time.
	 */
	private void setUtf8(ConstantPool cp, int index, String value) {
		ConstantUtf8 cUtf8 = new ConstantUtf8(value);
		cp.setConstant(index, cUtf8);
		this.alreadyConverted.add(cUtf8);
	}
		
	/**
	 * Replaces the source prefix with the target prefix, using the slash or
	 * dot spelling depending on the separator; returns the name unchanged if
	 * it does not start with the source prefix.
	 */
	private String munge(String name, char separator) {

		String after = null;
		
		if (separator == '/') {
			// The match is a plain string prefix, not a package boundary, so any name beginning
			// with these characters is rewritten. Example: com/fentanix/wcm/api/Document becomes
			// com/fentanix/wcm/api/impl/Document.
			if (name.startsWith(this.srcPrefixSlash))
			{
				after = this.tgtPrefixSlash + name.substring(this.srcPrefixSlash.length());
			}
		}
		else {
			// Dot spelling is used for class names taken from types and for string literals.
			if (name.startsWith(this.srcPrefixDot))
			{
				after = this.tgtPrefixDot + name.substring(this.srcPrefixDot.length());
			}			
		}
		
		if (after != null)
		{
			if (verbose > 3)
				System.out.println(name + " --> " + after);
			return after;
		}		
		else
			return name;
	}
	
	private String dotSlash(String name) {

		StringBuffer buf = new StringBuffer(name);
		for (int i = 0; i < buf.length(); i++)
		{
			if (buf.charAt(i) == '.')
				buf.setCharAt(i, '/');
		}		
		return(buf.toString());
	}
	
	private String slashDot(String name) {

		StringBuffer buf = new StringBuffer(name);
		for (int i = 0; i < buf.length(); i++)
		{
			if (buf.charAt(i) == '/')
				buf.setCharAt(i, '.');
		}
		
		return(buf.toString());
	}	
	
}
