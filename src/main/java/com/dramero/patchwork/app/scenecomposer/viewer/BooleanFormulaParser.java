package com.dramero.patchwork.app.scenecomposer.viewer;

import java.util.Map;

/**
 * Evaluates expressions of variables with & | ! and parentheses. Operators have no precedence; the
 * right side is evaluated recursively, so "a & b | c" is read as a & (b | c). Unknown variables
 * are false.
 */
public class BooleanFormulaParser {

	public enum Operator { 
		AND('&'),
		OR('|'),
		NOT('!');
		
		private final char c;
		public char getChar() { return c; }
		
		private Operator(char c) { this.c = c; }
	};
	
	public boolean evaluate(String expression, Map<String, Boolean> varValues) {
		
		// Check for null
		if (expression == null) return false;
		
		// Check for leading not operator
		expression = expression.trim();
		// A leading & or | with nothing before it is dropped; only ! changes the result, and it
		// applies to the whole rest of the expression.
		Operator operator = getLeadingOperator(expression);
        if (operator != null) {
        	expression = expression.substring(1).trim();
	        if (operator == Operator.NOT) return !evaluate(expression, varValues);
        }
        
        // Grab the first term
        boolean firstTermValue = true;
        String term = getLeadingTerm(expression);
        if (term != null) {
        	expression = expression.substring(term.length()).trim();
        	firstTermValue = evaluateTerm(term, varValues);
        }
        
        // Look for a binary operator
        operator = getLeadingOperator(expression);
        // Short-circuit: the right side is not evaluated when the left side already decides the
        // result.
        if (operator == Operator.AND) return firstTermValue && evaluate(expression.substring(1).trim(), varValues);
        else if (operator == Operator.OR) return firstTermValue || evaluate(expression.substring(1).trim(), varValues);
        else return firstTermValue;
	}
	
	private String getLeadingTerm(String expression) {
		int endIndex = 0;
		
		// Trim leading whitespace
		expression = expression.trim();
		
		// Scan through expression until a whitespace or special character is encountered
		while (endIndex < expression.length() && !Character.isWhitespace(expression.charAt(endIndex)) && !isSpecialCharacter(expression.charAt(endIndex))) endIndex++;
		
		// If the leading character is an open parenthesis, continue scanning until the matching close parenthesis is found
		if (endIndex == 0 && !expression.isEmpty() && expression.charAt(0) == '(') {
			// Scans to the matching close parenthesis; an unbalanced one runs to the end of the
			// string.
			endIndex = 1;
			int parenDepth = 1;
			while (parenDepth > 0 && endIndex < expression.length()) {
				char c = expression.charAt(endIndex);
				if (c == '(') parenDepth++;
				else if (c == ')') parenDepth--;
				endIndex++;
			}
		}
		
		// Return the scanned term, which may be empty
		if (endIndex >= 0) return expression.substring(0, endIndex);
		else return null;
	}
	
	private boolean evaluateTerm(String term, Map<String, Boolean> varValues) {
		
		// Check for empty string
		term = term.trim();
		if (term.isEmpty()) return false;
		
		// Check for parens
		if (term.charAt(0) == '(') {
			term = term.substring(1);
			// The closing parenthesis is optional, so "(a" evaluates as "a".
			if (term.endsWith(")")) term = term.substring(0, term.length()-1);
			return evaluate(term, varValues);
		}
		
		// Check for variable
		else if (varValues.containsKey(term)) return varValues.get(term);
		
		// All other strings interpreted as variables which are not provided by varValues are 'false'
		else return false;
	}
	
	private Operator getLeadingOperator(String expression) {
		if (expression.isEmpty()) return null;
		expression = expression.trim();
		for (Operator operator : Operator.values()) {
			if (expression.charAt(0) == operator.getChar()) return operator;
		}
		return null;
	}
	
	private boolean isSpecialCharacter(char c) {
		if (c == '(' || c == ')') return true;
		for (Operator operator : Operator.values()) {
			if (c == operator.getChar()) return true;
		}
		return false;
	}
}
