package com.dortaro.moca.segments;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.expressions.Node;
import com.dortaro.moca.segments.values.Value;

import java.io.PrintStream;

/**
 * Represents a segment. A segment is described by one query expression exposed as a single
 * {@link Node}.
 */
public class Segment {

    private String _id;
    private String _name;
    private long _createdAt;
    private Node _root;

    /**
     * Id, name and creation time stay unset until the parser fills them in through the protected
     * setters.
     */
    public Segment(Node root) {
        _root = root;
    }

    /**
     * The identifier of the segment.
     *
     * @return the segment id.
     */
    public String getId() {
        return _id;
    }

    protected void setId(String id) {
        _id = id;
    }

    /**
     * The non empty (possibly) human-readable name of the segment.
     *
     * @return a non-empty string.
     */
    public String getName() {
        return _name;
    }

    protected void setName(String name) {
        this._name = name;
    }

    /**
     * The timestamp when the segment was created.
     *
     * @return the creation timestamp.
     */
    public long getCreatedAt() {
        return _createdAt;
    }

    protected void setCreatedAt(long createdAt) {
        this._createdAt = createdAt;
    }

    /**
     * Evaluates on segment on the specified evaluation context.
     *
     * @param ctx evaluation context
     * @return true if this segment matches the evaluation context.
     */
    public boolean evaluate(EvaluationContext ctx) throws EvaluationException {
        // A null result counts as no match, so evaluate returns false rather than throwing.
        Value result = _root.eval(ctx);
        return result != null && result.isTrue();
    }

    /**
     * Prints a segment to a given string stream using the provided indentation.
     *
     * @param ps          the print stream to use for printing.
     * @param indentation the identation to use for printing elements.
     */
    public void print(PrintStream ps, int indentation) {
        // Prints only the id; indentation and the expression tree are not used.
        ps.print("Segment " + _id);
    }
}
