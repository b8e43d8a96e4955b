/*
 * Declares paired before and after callbacks around six steps of form processing: initialize,
 * start page, save, validate, finish and render. Request-bound steps receive the servlet request
 * and response, and the render hooks receive the output writer. Only the validate pair returns a
 * value, a boolean. Every hook may throw.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hooks called before and after each step of form processing.
 */
public interface FormInterface {   
	public void beforeInitialize() throws Exception;
	public void afterInitialize() throws Exception;
	public void beforeOnStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception;
	public void afterOnStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception;
	public void beforeSave(HttpServletRequest request, HttpServletResponse response) throws Exception;
	public void afterSave(HttpServletRequest request, HttpServletResponse response) throws Exception;
	public boolean beforeValidate() throws Exception;
	public boolean afterValidate() throws Exception;
	public void beforeFinish(HttpServletRequest request, HttpServletResponse response) throws Exception;
	public void afterFinish(HttpServletRequest request, HttpServletResponse response) throws Exception;
	public void beforeRender(Writer out) throws Exception;
	public void afterRender(Writer out) throws Exception;
}
