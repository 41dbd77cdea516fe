/*
 * Evaluates expression text with a JavaScript script engine that is created on first use and
 * shared by all instances, and returns the result as text.
 */
package com.garrerel.gobqa.impl;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class MathEval {
	static ScriptEngine engine=null;
	
	public String result(String mathExpression) throws ScriptException {
		if (engine==null) {
			engine = new ScriptEngineManager().getEngineByExtension("js");
		}
		
		Object result = engine.eval(mathExpression);
		
		return result.toString();
		
	}
}
