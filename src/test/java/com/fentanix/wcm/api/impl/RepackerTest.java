/*
 * Checks the Repacker command-line tool, which moves classes from a source package (-s) into a
 * target package (-t). Each test compiles a small org.sample.api class with the system Java
 * compiler and runs Repacker.main on a jar or a single class file. It then loads the result
 * through a URLClassLoader with no parent, so any reference still naming the old package fails to
 * resolve. Reflection on fields, generic types and calls proves the references were rewritten, and
 * -z also rewrites string constants.
 */
package com.fentanix.wcm.api.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RepackerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Compiles a class that names itself in fields, descriptors, locals, a call and a string. */
	private File compile() throws Exception
	{
		File src = new File(tmp.newFolder("src"), "Doc.java");
		Files.writeString(src.toPath(), "package org.sample.api;\n"
			+ "public class Doc {\n"
			+ "  public Doc next;\n"
			+ "  public Doc[] kids;\n"
			+ "  public Doc self(Doc d) { Doc x = d; return x.same(this); }\n"
			+ "  Doc same(Doc d) { return d; }\n"
			+ "  public String name() { return \"org.sample.api.Doc\"; }\n"
			+ "}\n");
		File classes = tmp.newFolder("classes");
		// The compiler returns 0 on success. -g keeps the local variable table, so Doc also
		// appears in local variable entries.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-g", "-d", classes.getPath(), src.getPath()));
		return new File(classes, "org/sample/api/Doc.class");
	}

	/**
	 * Only public methods are found. For "self" the target is passed as its own argument, with its
	 * class as the parameter type; any other name is called without arguments.
	 */
	private static Object call(Object target, String method) throws Exception
	{
		Method m = target.getClass().getMethod(method, method.equals("self") ? new Class[] {target.getClass()} : new Class[0]);
		return m.invoke(target, method.equals("self") ? new Object[] {target} : new Object[0]);
	}

	@Test
	public void repacksTheClassesOfAJarIntoTheTargetPackage() throws Exception
	{
		File docClass = compile();
		File in = new File(tmp.getRoot(), "in.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(in));
		jar.putNextEntry(new JarEntry("org/sample/api/Doc.class"));
		jar.write(Files.readAllBytes(docClass.toPath()));
		jar.putNextEntry(new JarEntry("org/sample/api/names.properties"));
		jar.write("a=b\n".getBytes());
		jar.close();
		File out = new File(tmp.getRoot(), "out.jar");

		// Here -s is given with dots and -t with slashes; the third test swaps the forms, so both
		// separators are accepted.
		Repacker.main(new String[] {"-s", "org.sample.api", "-t", "org/sample/api/impl", "-i", in.getPath(), "-o", out.getPath()});

		List names = new ArrayList();
		JarFile result = new JarFile(out);
		for (Enumeration e = result.entries(); e.hasMoreElements(); )
			names.add(((JarEntry) e.nextElement()).getName());
		result.close();
		assertEquals("[org/sample/api/impl/Doc.class, org/sample/api/impl/names.properties]", names.toString());
		// A null parent keeps the test classpath out, so only the repacked jar and the platform
		// classes can supply classes.
		URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, null);
		Class doc = loader.loadClass("org.sample.api.impl.Doc");
		// The field types resolve to the repacked class itself; a descriptor still naming
		// org.sample.api.Doc could not be loaded by this loader.
		assertEquals(doc, doc.getField("next").getType());
		assertEquals(doc, doc.getField("kids").getType().getComponentType());
		Object d = doc.getDeclaredConstructor().newInstance();
		// self calls same through the local x, so this covers method descriptors, the invoke
		// instruction and the local variable entry; it returns the instance passed in.
		assertEquals(d, call(d, "self"));
		// String constants stay unless -z is given.
		assertEquals("org.sample.api.Doc", call(d, "name"));
		loader.close();
	}

	/** Generic signatures, a cast to an array of the package's type and a lambda over it are repacked too. */
	@Test
	public void repacksGenericsArrayCastsAndLambdas() throws Exception
	{
		File src = new File(tmp.newFolder("gsrc"), "Box.java");
		Files.writeString(src.toPath(), "package org.sample.api;\n"
			+ "public class Box<T extends Box<T>> {\n"
			+ "  public java.util.List<Box<?>> items = new java.util.ArrayList<Box<?>>();\n"
			+ "  public <U extends Box<U>> Box<?>[] all(Object o) { return (Box<?>[]) o; }\n"
			+ "  public String name() { java.util.function.Function<Box<?>, Class<?>> f = Object::getClass;\n"
			+ "    return all(new Box[] {this})[0] == this ? f.apply(this).getName() : \"\"; }\n"
			+ "}\n");
		File classes = tmp.newFolder("gclasses");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));
		File out = new File(tmp.newFolder("gout"), "Box.class");

		Repacker.main(new String[] {"-s", "org.sample.api", "-t", "org.sample.api.impl", "-i", new File(classes, "org/sample/api/Box.class").getPath(), "-o", out.getPath()});

		File dir = new File(tmp.newFolder("gloaded"), "org/sample/api/impl");
		dir.mkdirs();
		Files.copy(out.toPath(), new File(dir, "Box.class").toPath());
		URLClassLoader loader = new URLClassLoader(new URL[] {tmp.getRoot().toPath().resolve("gloaded").toUri().toURL()}, null);
		Class box = loader.loadClass("org.sample.api.impl.Box");
		// getGenericType reads the Signature attribute, so this shows generic signatures were
		// rewritten, not only erased descriptors.
		assertEquals("java.util.List<org.sample.api.impl.Box<?>>", box.getField("items").getGenericType().getTypeName());
		// name() casts through Box[] and applies the method-reference lambda to this, returning
		// the runtime class name, which must be the new one.
		assertEquals("org.sample.api.impl.Box", call(box.getDeclaredConstructor().newInstance(), "name"));
		loader.close();
	}

	/** A class file gives a class file; -z repacks the string constants too. */
	@Test
	public void repacksAClassFileAndItsStringsWhenAsked() throws Exception
	{
		File docClass = compile();
		// No extension is given; the tool writes the file with .class appended, which is the path
		// read below.
		File out = new File(tmp.newFolder("out"), "Doc");

		Repacker.main(new String[] {"-z", "-s", "org/sample/api", "-t", "org.sample.api.impl", "-i", docClass.getPath(), "-o", out.getPath()});

		File repacked = new File(out.getPath() + ".class");
		File dir = new File(tmp.newFolder("loaded"), "org/sample/api/impl");
		dir.mkdirs();
		Files.copy(repacked.toPath(), new File(dir, "Doc.class").toPath());
		URLClassLoader loader = new URLClassLoader(new URL[] {tmp.getRoot().toPath().resolve("loaded").toUri().toURL()}, null);
		Object d = loader.loadClass("org.sample.api.impl.Doc").getDeclaredConstructor().newInstance();
		assertEquals("org.sample.api.impl.Doc", call(d, "name"));
		// ISO-8859-1 maps each byte to one character, so the raw class file can be searched as
		// text. Since the target starts with the source, rewriting a name twice would leave
		// impl/impl.
		assertFalse(new String(Files.readAllBytes(repacked.toPath()), "ISO-8859-1").contains("impl/impl"));
		loader.close();
	}
}
