/*
 * Helpers that turn objects into ActionScript 3 source text: joining per-object converter output,
 * rendering AS3Convertible lists through a TemplateLibrary, building array literals and Point
 * constructors. format re-lays out generated text line by line, indenting after lines that open a
 * brace and outdenting on lines that close one.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import com.dramero.patchwork.util.StringUtils;

import java.awt.Point;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AS3ConversionUtils {
    public static final String AS3_EXTENSION = "as";

    /**
     * Outputs are concatenated with no separator, and null results (such as an
     * AS3TemplateConverter whose template failed to parse) are skipped rather than appended as
     * "null".
     */
    public static <T> String toAS3String(List<T> objects, AS3Converter<T> converter) {
        StringBuilder result = new StringBuilder();
        for(T obj : objects) {
            String converted = converter.convert(obj);
            if(converted != null) {
                result.append(converted);
            }
        }
        return result.toString();
    }

    /**
     * Returns one string per input, in input order; a ParseException from any element aborts the
     * whole list.
     */
    public static List<String> toAS3String(List<? extends AS3Convertible> convertibles,
                                           TemplateLibrary templates) throws ParseException {
        List<String> result = new ArrayList<String>();
        for(AS3Convertible as3Convertible : convertibles) {
            result.add(as3Convertible.toAS3String(templates));
        }
        return result;
    }

    public static String toDelimitedList(List<? extends AS3Convertible> convertibles,
                                         TemplateLibrary templates, String delimiter) throws ParseException {
        List<String> result = new ArrayList<String>();
        for(AS3Convertible as3Convertible : convertibles) {
            result.add(as3Convertible.toAS3String(templates));
        }
        // The joined text comes from the list overload above, with the delimiter placed only
        // between elements by StringUtils.
        return StringUtils.toDelimitedList(toAS3String(convertibles, templates), delimiter);
    }

    /**
     * A null input yields null rather than "[]"; if StringUtils returns null for the elements, the
     * brackets are still emitted and the result is "[]".
     */
    public static String toArrayLiteral(Iterable<?> elements) {
        if(elements == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String delimList = StringUtils.toDelimitedList(elements, ",");
        if(delimList != null) {
            sb.append(delimList);
        }
        sb.append("]");
        return sb.toString();
    }

    public static String createPointDeclaration(Point point) {
        // The point must be non-null; for example, x=3, y=-4 gives "new Point(3,-4)".
        return String.format("new Point(%1$d,%2$d)", point.x, point.y);
    }

    /**
     * Blank lines disappear because lines are split on runs of CR/LF. Each trimmed line is either
     * started on a new indented line or joined to the previous one with a single space, so
     * "foo(a," followed by "b);" becomes "foo(a, b);".
     */
    public static String format(String as3String) {
        // Each pattern is used with matches(), so it must cover the whole trimmed line: ending in
        // "{", only a "}", or ending in ";".
        Pattern openBlockPattern = Pattern.compile(".*\\{");
        Pattern closeBlockPattern = Pattern.compile("\\s*\\}");
        Pattern lineTermPattern = Pattern.compile(".*;");
        Pattern commentLinePattern = Pattern.compile("(/*\\*.*\\*/|//.*)");
        StringBuilder sb = new StringBuilder();
        String[] lines = as3String.split("[\n\r]+");
        String lastLineNoComment = "";
        int indentLevel = 0;
        for(int i = 0; i < lines.length; i++) {
            String line = lines[i];
            line = line.trim();
            if(!line.isEmpty()) {
                // Code before the first "//" decides indentation; the limit of -1 guarantees at
                // least one element, so index 0 always exists.
                String lineNoComment = line.split("//", -1)[0].trim();
                boolean newline = false;
                // The first written line gets no separator and no indentation.
                if(sb.length() > 0) {
                    // A comment line gets an extra blank line in front of it, because another
                    // newline follows below.
                    if(commentLinePattern.matcher(line).matches()) {
                        sb.append("\n");
                        newline = true;
                    }
                    // A new line starts after a statement end, a closing brace, a comment, or a
                    // line that had no code before its "//".
                    if(lastLineNoComment.isEmpty() ||
                            lineTermPattern.matcher(lastLineNoComment).matches() ||
                            closeBlockPattern.matcher(lastLineNoComment).matches() ||
                            commentLinePattern.matcher(lastLineNoComment).matches()
                            ) {
                        newline = true;
                    }
                    else if(openBlockPattern.matcher(lastLineNoComment).matches()) {
                        ++indentLevel;
                        newline = true;
                    }
                    // A closing brace outdents itself before it is written, so "if(a) {", "x;",
                    // "}" becomes "if(a) {\n   x;\n}". Surplus closing braces push the level below
                    // zero, which just produces no indentation.
                    if(closeBlockPattern.matcher(lineNoComment).matches()) {
                        --indentLevel;
                    }
                    if(newline) {
                        sb.append("\n");
                        for(int s = 0; s < indentLevel; s++) {
                            sb.append("   ");
                        }
                    }
                    else {
                        sb.append(" ");
                    }
                }
                sb.append(line);
                lastLineNoComment = lineNoComment;
            }
        }
        return sb.toString();
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AS3ConversionUtils() {
    }
}
