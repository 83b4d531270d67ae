/*
 * Turns JSON segment documents into Segment objects that hold an expression tree. The object form
 * wraps a query string with an id, a name and a creation time, and the string form requires a
 * single root key of $all or $any. parseNode, parseObject and parseMultiObject recurse through the
 * query: $all builds AndNode and $any builds OrNode. Any other key becomes a RelationalNode that
 * compares a variable against a constant, a value array or an arithmetic expression. JSON errors
 * and semantic errors both surface as SegmentParseException.
 */
package com.dortaro.moca.segments;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.expressions.AndNode;
import com.dortaro.moca.segments.expressions.ConstantNode;
import com.dortaro.moca.segments.expressions.DivideNode;
import com.dortaro.moca.segments.expressions.Node;
import com.dortaro.moca.segments.expressions.OrNode;
import com.dortaro.moca.segments.expressions.ProductNode;
import com.dortaro.moca.segments.expressions.RelationalNode;
import com.dortaro.moca.segments.expressions.SubtractNode;
import com.dortaro.moca.segments.expressions.SumNode;
import com.dortaro.moca.segments.expressions.VariableNode;
import com.dortaro.moca.segments.values.ArithmeticOperator;
import com.dortaro.moca.segments.values.RelationalOperator;
import com.dortaro.moca.segments.values.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON to expression parser.
 */
public class SegmentParser {

    /**
     * parseQuery(String) still creates an instance because the parse methods are instance methods,
     * but the instance keeps no fields between calls.
     */
    private SegmentParser() {
        // prevent instantiation
    }

    ///region Public API

    /**
     * Parses a segment from a JSON document.
     *
     * @param root the segment root node.
     * @return a Segment.
     * @throws SegmentParseException if the document is not a valid segment.
     */
    public static Segment parseQuery(JSONObject root) throws SegmentParseException {

        try {
            final JSONObject cfgObj = root.getJSONObject(MOCA_SEGMENT_CONFIG_KEY);
            if (cfgObj == null) {
                throw new JSONException("invalid segment config");
            }

            // The query is parsed before id and name are checked, so a malformed query is reported
            // first. The query is read as a string from config and parsed again by the String
            // overload.
            final Segment segment = parseQuery(cfgObj.getString(MOCA_SEGMENT_QUERY_KEY));

            final String id = root.getString(MOCA_SEGMENT_ID_KEY);
            // Blank values are rejected after trimming, so an id such as "  " fails the same way
            // as an empty one.
            if (id == null || id.trim().length() == 0) {
                throw new JSONException("invalid place id");
            }
            segment.setId(id);

            final String name = cfgObj.getString(MOCA_SEGMENT_NAME_KEY);
            if (name == null || name.trim().length() == 0) {
                throw new JSONException("invalid segment name");
            }
            segment.setName(name);
            segment.setCreatedAt(root.getLong(MOCA_SEGMENT_CREATED_AT_KEY));
            return segment;

        } catch (JSONException e) {
            // Every JSONException, including those thrown here for a blank id or name, is wrapped
            // with the same message and keeps the original as its cause.
            throw new SegmentParseException("Invalid JSON syntax", e);
        }
    }

    /**
     * Parses a segment from a JSON document.
     *
     * @param query a query to parse
     * @return a Segment containing an expression tree representing the query.
     * @throws SegmentParseException if the query is not a valid expression.
     */
    public static Segment parseQuery(String query) throws SegmentParseException {
        try {
            final JSONObject queryObject = new JSONObject(query);
            // The root must have exactly one key, as in {"$all": [...]}. Both {} and an object
            // with two root keys are rejected.
            if (queryObject.length() != 1) {
                throw new SegmentParseException("Expected one element at query root");
            }

            SegmentParser parser = new SegmentParser();
            // parseNode returns null for any root key other than $all or $any. A bare comparison
            // such as {"age": 3} at the root therefore ends in the "Invalid expression" error
            // below.
            final Node node = parser.parseNode(queryObject, queryObject.keys().next().toString());
            if (node != null) {
                return new Segment(node);

            } else {
                throw new SegmentParseException("Invalid expression '" + queryObject.keys().next() + "'");
            }

        } catch (JSONException e) {
            throw new SegmentParseException("Invalid JSON syntax", e);
        }
    }

    ///endregion

    ///region Segment document parsing

    private Node parseNode(JSONObject parent, String field) throws SegmentParseException,
            JSONException {
        final Object node = parent.get(field);

        // Only $all and $any are handled here. Other keys, and these keys with a scalar value,
        // fall through to null, which callers treat as a comparison. For {"$all": 5} inside an
        // object, that comparison path reaches parseIdentifier, which rejects the key because '$'
        // is not a valid first character.
        switch (field) {
            case ALL_OP:
                if (node instanceof JSONArray) {
                    return new AndNode(parseNonEmptyArray((JSONArray) node));

                } else if (node instanceof JSONObject) {
                    final JSONObject jsObject = (JSONObject) node;
                    // A single-key object drops the And wrapper and returns its one child
                    // directly, so {"$all": {"age": 3}} yields just the RelationalNode. The length
                    // check here is also the only reason an empty object {} reaches
                    // parseMultiObject's non-empty check.
                    return jsObject.length() == 1 ?
                            parseObject(jsObject) :
                            new AndNode(parseMultiObject(jsObject));
                }

                break;

            case ANY_OP:
                if (node instanceof JSONArray) {
                    return new OrNode(parseNonEmptyArray((JSONArray) node));

                } else if (node instanceof JSONObject) {
                    final JSONObject jsObject = (JSONObject) node;
                    // The same single-child shortcut applies to $any: a one-key object yields its
                    // child without an OrNode.
                    return jsObject.length() == 1 ?
                            parseObject(jsObject) :
                            new OrNode(parseMultiObject(jsObject));
                }

                break;
        }

        // possible B-expr
        return null;
    }

    private List<Node> parseNonEmptyArray(final JSONArray array)
            throws SegmentParseException, JSONException {
        final int length = array.length();
        if (length == 0) {
            throw new SegmentParseException("Expected non empty expression");
        }

        List<Node> nodes = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            // Every array element must be a single-key object. getJSONObject throws for scalars,
            // and parseObject rejects objects with zero keys or several keys.
            nodes.add(parseObject(array.getJSONObject(i)));
        }

        return nodes;
    }

    private List<Node> parseMultiObject(final JSONObject obj)
            throws SegmentParseException, JSONException {
        final int length = obj.length();
        if (length == 0) {
            throw new SegmentParseException("Expected non empty expression");
        }

        List<Node> nodes = new ArrayList<>(length);

        final Iterator<?> iter = obj.keys();
        while (iter.hasNext()) {
            final Object key = iter.next();
            // Each key is tried first as a nested $all/$any and otherwise as a comparison, so one
            // object can mix the two forms, as in {"a": 1, "$any": [...]}. Child order follows the
            // JSONObject's key iteration order.
            Node node = parseNode(obj, key.toString());
            if (node == null) {
                node = parseBExpr(obj, key.toString());
            }
            nodes.add(node);
        }

        return nodes;
    }

    private Node parseObject(final JSONObject obj) throws SegmentParseException, JSONException {
        // This is stricter than parseMultiObject: array elements and the $all/$any single-key
        // shortcut each describe exactly one expression.
        if (obj.length() != 1) {
            throw new SegmentParseException("Expected property expression");
        }

        final String field = obj.keys().next().toString();
        Node node = parseNode(obj, field);
        if (node == null) {
            node = parseBExpr(obj, field);
        }
        return node;
    }

    private Node parseBExpr(final JSONObject obj, String fieldName)
            throws SegmentParseException, JSONException {
        // variable name parser
        final Node field = parseIdentifier(fieldName);

        final Object value = obj.get(fieldName);
        // An object value is always read as a map from one relational operator to its right
        // operand, never as an arithmetic expression. Arithmetic therefore has to sit under an
        // explicit operator key.
        if (value instanceof JSONObject) {
            final JSONObject propertyExpr = obj.getJSONObject(fieldName);
            if (propertyExpr.length() != 1) {
                throw new SegmentParseException(
                        "Expected relational operator for '" + fieldName + "'");
            }

            final String relOpStr = propertyExpr.keys().next().toString();
            return new RelationalNode(
                    field,
                    parseRelOp(relOpStr),
                    parseExpr(propertyExpr.get(relOpStr)));

        } else {
            // A non-object value is shorthand for equality, so {"age": 30} compares the variable
            // "age" with the constant 30, and an array value compares it with a constant list.
            return new RelationalNode(
                    field,
                    RelationalOperator.Equals,
                    parseExpr(value));
        }
    }

    private Node parseIdentifier(String identString)
            throws SegmentParseException {

        // The first character must be a letter or '_'. Later characters may be letters, digits,
        // '_', '.' or '-'. For example, "user.age" and "_x-1" pass, while "1a", "user..age" and
        // "user." fail.
        final int len = identString.length();
        if (len == 0) {
            throw new SegmentParseException("Invalid identifier '" + identString + "'");
        }

        char c = identString.charAt(0);
        if (!Character.isLetter(c) && c != '_') {
            throw new SegmentParseException("Invalid identifier '" + identString + "'");
        }

        // The seed of ' ' lets a one-character identifier pass the trailing-dot check. A leading
        // dot is impossible because the first character was checked above.
        char last = ' ';
        for (int i = 1; i < len; i++) {
            c = identString.charAt(i);
            if (!Character.isDigit(c) &&
                    !Character.isLetter(c) &&
                    c != '_' &&
                    c != '.' &&
                    c != '-') {
                throw new SegmentParseException("Invalid identifier '" + identString + "'");
            }

            if (last == '.' && c == '.') {
                throw new SegmentParseException("Invalid identifier '" + identString + "'");
            }

            last = c;
        }

        if (last == '.') {
            throw new SegmentParseException("Invalid identifier '" + identString + "'");
        }

        return new VariableNode(identString);
    }


    private RelationalOperator parseRelOp(String relOpStr)
            throws SegmentParseException {
        // The key is lowercased before lookup, so mixed-case operator keys resolve as their
        // lowercase form. A null result means the operator is not recognized.
        RelationalOperator op = RelationalOperator.fromString(relOpStr.toLowerCase());
        if (op == null) {
            throw new SegmentParseException("Unsupported operator '" + relOpStr + "'");
        }

        return op;
    }

    private Node parseExpr(Object obj) throws SegmentParseException, JSONException {
        try {

            // JSON arrays become one constant list, objects become arithmetic expressions, and
            // everything else becomes a constant. An EvaluationException from Value.create is
            // turned into a parse error below.
            if (obj instanceof JSONArray) {
                return parseValueArray((JSONArray) obj);
            } else if (obj instanceof JSONObject) {
                return parseArithExpr((JSONObject) obj);

            } else {
                return new ConstantNode(Value.create(obj));
            }

        } catch (EvaluationException e) {
            throw new SegmentParseException("Could not parse expression '" + obj + "'", e);
        }
    }

    private Node parseValueArray(JSONArray arr)
            throws SegmentParseException, EvaluationException, JSONException {
        if (arr.length() == 0) {
            throw new SegmentParseException("Value array must not be empty");
        }

        Value[] v = new Value[arr.length()];
        for (int i = 0; i < arr.length(); ++i) {
            // Elements go to Value.create unparsed, so nested objects are not evaluated as
            // expressions here.
            v[i] = Value.create(arr.get(i));
        }

        return new ConstantNode(Value.create(v));
    }

    private Node parseArithExpr(JSONObject obj) throws SegmentParseException, JSONException {

        if (obj.length() == 0) {
            throw new SegmentParseException("Expected operator in arithmetic expression");
        }

        // The object must have exactly one key, the operator, whose value is the array of
        // operands.
        if (obj.length() > 1) {
            throw new SegmentParseException("Expected single operator in arithmetic expression but found many");
        }

        String operator = obj.keys().next().toString();
        ArithmeticOperator aop = ArithmeticOperator.fromString(operator);
        if (aop == null) {
            throw new SegmentParseException("Expected arithmetic operator but found '" + operator + "'");
        }

        Node node;
        switch (aop) {
            case Add:
                node = parseAddExpr(obj);
                break;

            case Subtract:
                node = parseSubtractExpr(obj);
                break;

            case Multiply:
                node = parseProductExpr(obj);
                break;

            case Divide:
                node = parseDivideExpr(obj);
                break;

            default:
                throw new SegmentParseException("Unsupported arithmetic operator '" + operator + "'");
        }

        return node;
    }

    private Node parseAddExpr(JSONObject obj) throws SegmentParseException, JSONException {
        // getJSONArray throws JSONException when the operand value is not an array, and that
        // exception is wrapped by parseQuery.
        JSONArray args = obj.getJSONArray(ArithmeticOperator.Add.getOperator());
        // Addition and multiplication accept one or more operands, while subtraction and division
        // below require exactly two.
        if (args.length() < 1) {
            throw new SegmentParseException("Expected at least one addition operand");
        }

        return new SumNode(parseChildren(args));
    }

    private Node parseSubtractExpr(JSONObject obj) throws SegmentParseException, JSONException {
        JSONArray args = obj.getJSONArray(ArithmeticOperator.Subtract.getOperator());
        if (args.length() != 2) {
            throw new SegmentParseException("Expected two substract operands");
        }

        return new SubtractNode(parseChildren(args));
    }

    private Node parseProductExpr(JSONObject obj) throws SegmentParseException, JSONException {
        JSONArray args = obj.getJSONArray(ArithmeticOperator.Multiply.getOperator());
        if (args.length() < 1) {
            throw new SegmentParseException("Expected at least one multiplier operand");
        }

        return new ProductNode(parseChildren(args));
    }

    private Node parseDivideExpr(JSONObject obj) throws SegmentParseException, JSONException {
        JSONArray args = obj.getJSONArray(ArithmeticOperator.Divide.getOperator());
        if (args.length() != 2) {
            throw new SegmentParseException("Expected two divide operands");
        }

        return new DivideNode(parseChildren(args));
    }

    private List<Node> parseChildren(final JSONArray args)
            throws SegmentParseException, JSONException {
        List<Node> children = new ArrayList<>(args.length());
        for (int i = 0; i < args.length(); ++i) {
            // Operands go through parseExpr, so they can be constants, value arrays or nested
            // arithmetic objects. Variables are created only from keys in parseBExpr, so an
            // operand can never be a variable.
            children.add(parseExpr(args.get(i)));
        }
        return children;
    }

    ///endregion

    /**
     * Keys for parsing segment JSON.
     */
    private static final String MOCA_SEGMENT_ID_KEY = "segmentId";
    /**
     * segmentId and createdAt are read from the document root, while name and query are read from
     * inside the config object.
     */
    private static final String MOCA_SEGMENT_CONFIG_KEY = "config";
    private static final String MOCA_SEGMENT_NAME_KEY = "name";
    private static final String MOCA_SEGMENT_QUERY_KEY = "query";
    private static final String MOCA_SEGMENT_CREATED_AT_KEY = "createdAt";

    /**
     * String keys for BOOLEAN operators
     */
    private static final String ALL_OP = "$all";
    /**
     * These are the only boolean keys parseNode recognizes, and they are matched case-sensitively.
     */
    private static final String ANY_OP = "$any";
}
