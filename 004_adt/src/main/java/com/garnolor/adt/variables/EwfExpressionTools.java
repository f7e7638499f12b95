package com.garnolor.adt.variables;

import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.expression.parser.EwfExpressionParser;
import com.garnolor.adt.expression.parser.EwfExpressionParserError;
import com.garnolor.adt.expression.parser.node.EwfExpressionParserNodeType;
import com.garnolor.adt.expression.parser.node.IEwfExpressionParserNode;
import com.garnolor.adt.internal.sql.EwfSqlCommandData;
import com.garnolor.adt.internal.sql.EwfSqlCommandParameter;
import com.garnolor.adt.resources.AdtResourcesProvider;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains tools for expression manipulation.
 */
public class EwfExpressionTools {
    /**
     * Resources provider.
     */
    private static final IMessageResources msgRes = AdtResourcesProvider.getProvider();

    /**
     * Parses 'semi-expression', the text with interleaved simple expressions.
     *
     * @param expressionData
     *            expression text
     * @return semi-expression descriptor
     */
    public static SemiExpressionDescriptor validateSemiExpression(String expressionData, IValidationContext context, PathContext path, boolean unixSafe) {
        // Passing a list makes parseExpression collect errors and return null on failure, so root
        // is only used when the list stays empty.
        List<EwfExpressionParserError> errors = new ArrayList<>();
        IEwfExpressionParserNode root = parseExpression(expressionData, errors, unixSafe);

        if (errors.size() > 0) {
            for (EwfExpressionParserError err : errors) {
                // Each parser error is turned into readable text through the message resources
                // before it is reported.
                String msg = msgRes.getMessage(err.getMessage(), err.getParameters());
                context.addMessage(Severity.ERROR, "wf.validation.expression.parser.problem", new Object[] {path.getElement(), msg}, path);
            }

            return new SemiExpressionDescriptor(false, false);
        }

        // Problems found here go into the context only; the returned descriptor still says valid,
        // because its flag reflects parse success alone.
        validateNode(root, context, path);

        return new SemiExpressionDescriptor(true, isConstantExpression(root));
    }

    /**
     * Returns whether the input expression is just a constant text.
     *
     * @param input
     *            input text
     * @return 'true' if it is only a constant text
     */
    public static boolean isConstantExpression(String input, boolean unixSafe) {
        // Null, empty and whitespace-only input counts as constant.
        input = StringUtil.trimToNull(input);

        if (input == null) {
            return true;
        }

        // No error list is passed, so the parse result is returned even when it holds errors.
        IEwfExpressionParserNode node = parseExpression(input, null, unixSafe);

        if (node == null) {
            return false;
        }

        return isConstantExpression(node);
    }

    /**
     * Constant means a lone TEXT node, or a ROOT with exactly one TEXT child; an empty ROOT or a
     * single Q_STRING child is not constant.
     */
    private static boolean isConstantExpression(IEwfExpressionParserNode node) {
        if (EwfExpressionParserNodeType.TEXT.equals(node.getType())) {
            return true;
        }

        if (EwfExpressionParserNodeType.ROOT.equals(node.getType())) {
            IEwfExpressionParserNode[] subnodes = node.getNodes();

            if ((subnodes.length == 1) && EwfExpressionParserNodeType.TEXT.equals(subnodes[0].getType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Evaluates the semi-expression to obtain a string.
     *
     * @param input
     *            input text
     * @param eSupport
     *            expression support
     * @return evaluation result
     */
    public static String evaluateSemiExpressionToString(String input, IEwfExpressionSupport eSupport, boolean unixSafe) {
        // Input is trimmed first, so surrounding whitespace never reaches the result, and blank
        // input yields null.
        input = StringUtil.trimToNull(input);

        if (input == null) {
            return null;
        }

        // ${...} is no expression in unix style, so path variables become text expressions there
        input = unixSafe ? input.replaceAll("pathvar://(\\w+)", "\\$#{ewfGetPathVariable('$1')}") : pathvarReplace(input);

        IEwfExpressionParserNode result = parseExpression(input, null, unixSafe);

        AssertUtil.assertNotNull(result, "null parsing result");

        StringBuilder sb = new StringBuilder();

        buildStringResult(result, eSupport, sb);

        return sb.toString();
    }

    /**
     * Only the root's direct children are processed, and any child of an unhandled type, including
     * a nested ROOT, throws IllegalStateException.
     */
    public static EwfSqlCommandData evaluateSemiExpressionToSqlData(String input, IEwfExpressionSupport eSupport, Map<String, RuntimeDataType> outParamTypes) {
        input = pathvarReplace(input);

        StringBuilder sqlCommand = new StringBuilder();
        // Placeholders are numbered from 1 in order of appearance, so with a value expression
        // followed by a value setter they get indices 1 and 2.
        int parameterIndex = 1;
        List<EwfSqlCommandParameter> params = new ArrayList<>();
        IEwfExpressionParserNode root = parseExpression(input, null, false);

        AssertUtil.assertNotNull(root, "null parsing result");

        for (IEwfExpressionParserNode node : root.getNodes()) {
            EwfExpressionParserNodeType nodeType = node.getType();

            if (EwfExpressionParserNodeType.TEXT.equals(nodeType) || EwfExpressionParserNodeType.Q_STRING.equals(nodeType)) {
                sqlCommand.append(node.exportToString());
            } else if (EwfExpressionParserNodeType.STRING_EXPRESSION.equals(nodeType)) {
                // String expressions are evaluated as STRING and spliced into the SQL text itself,
                // not bound as parameters.
                VarValue value = evaluateCommonExpression(node.exportInnerText(), eSupport, RuntimeDataType.valueOf(DataTypeEnum.STRING));

                sqlCommand.append((String) value.getValue());
            } else if (EwfExpressionParserNodeType.VALUE_EXPRESSION.equals(nodeType)) {
                // Value expressions become a "?" placeholder bound to the evaluated value as an
                // input parameter.
                VarValue value = evaluateCommonExpression(node.exportInnerText(), eSupport);

                sqlCommand.append("?");
                params.add(EwfSqlCommandParameter.createInputParameter(parameterIndex++, value));
            } else if (EwfExpressionParserNodeType.VALUE_SETTER_EXPRESSION.equals(nodeType)) {
                // A value setter names an output parameter, whose type must be present and
                // non-null in outParamTypes.
                String parName = node.exportInnerText();

                if (outParamTypes == null) {
                    throw new IllegalStateException("Missing output parameter types definitions");
                }

                if (!outParamTypes.containsKey(parName)) {
                    throw new IllegalStateException("Output parameter '" + parName + "' is not defined in the parameter mapping");
                }

                sqlCommand.append("?");

                RuntimeDataType dataType = outParamTypes.get(parName);
                if (dataType.isNull()) {
                    throw new IllegalStateException("Invalid (null) datatype specified for output parameter '" + parName + "'");
                }

                params.add(EwfSqlCommandParameter.createOutputParameter(parameterIndex++, parName, outParamTypes.get(parName)));
            } else {
                throw new IllegalStateException("Unexpected node type: " + nodeType.name());
            }
        }

        return new EwfSqlCommandData(sqlCommand.toString(), params);
    }

    /**
     * Validates the node and its subnodes.
     *
     * @param node
     *            node
     *
     * @param context
     *            validation context
     * @param path
     *            source path
     */
    private static void validateNode(IEwfExpressionParserNode node, IValidationContext context, PathContext path) {
        // STRING and VALUE expressions are compiled with a NULL expected type, so no result type
        // check happens; other node types, including value setters, are not checked.
        EwfExpressionParserNodeType nodeType = node.getType();

        if (EwfExpressionParserNodeType.TEXT.equals(nodeType) || EwfExpressionParserNodeType.Q_STRING.equals(nodeType)) {
            // constant text, nothing to check
        } else if (EwfExpressionParserNodeType.STRING_EXPRESSION.equals(nodeType) || EwfExpressionParserNodeType.VALUE_EXPRESSION.equals(nodeType)) {
            validateCommonExpression(node.exportInnerText(), RuntimeDataType.NULL, context, path);
        } else if (EwfExpressionParserNodeType.ROOT.equals(nodeType)) {
            for (IEwfExpressionParserNode inner : node.getNodes()) {
                validateNode(inner, context, path);
            }
        }

    }

    /**
     * Appends the evaluated form of the node to sb, recursing through ROOT children in order.
     */
    private static void buildStringResult(IEwfExpressionParserNode node, IEwfExpressionSupport eSupport, StringBuilder sb) {
        EwfExpressionParserNodeType nodeType = node.getType();

        if (EwfExpressionParserNodeType.TEXT.equals(nodeType) || EwfExpressionParserNodeType.Q_STRING.equals(nodeType)
                || EwfExpressionParserNodeType.VALUE_SETTER_EXPRESSION.equals(nodeType)) {
            // Value setters are not evaluated in string mode; their source text is copied
            // unchanged.
            sb.append(node.exportToString());
        } else if (EwfExpressionParserNodeType.STRING_EXPRESSION.equals(nodeType)) {
            // Compiled with STRING as the requested type, so the result is cast to String.
            VarValue result = evaluateCommonExpression(node.exportInnerText(), eSupport, RuntimeDataType.valueOf(DataTypeEnum.STRING));

            sb.append((String) result.getValue());
        } else if (EwfExpressionParserNodeType.VALUE_EXPRESSION.equals(nodeType)) {
            VarValue result = evaluateCommonExpression(node.exportInnerText(), eSupport);

            // Value expressions may have any type, so they are converted through VarValue's string
            // form instead of cast.
            sb.append(result.getStringValue(""));
        } else if (EwfExpressionParserNodeType.ROOT.equals(nodeType)) {
            for (IEwfExpressionParserNode inner : node.getNodes()) {
                buildStringResult(inner, eSupport, sb);
            }
        }

    }

    /**
     * NULL as the data type requests no specific result type.
     */
    public static VarValue evaluateCommonExpression(String expressionData, IEwfExpressionSupport eSupport) {
        return evaluateCommonExpression(expressionData, eSupport, RuntimeDataType.NULL);
    }

    public static VarValue evaluateCommonExpression(String expressionData, IEwfExpressionSupport eSupport, RuntimeDataType dataType) {
        try {
            // The result is paired with the compiled expression's type, not with the requested
            // one.
            IGeneralExpression ge = eSupport.compile(expressionData, dataType);

            return new VarValue(ge.getType(), eSupport.evaluate(ge));
        } catch (ExpressionConfigException e) {
            // The checked configuration error is wrapped so callers need not declare it.
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Validates one generic expression.
     *
     * @param expression
     *            expression string
     * @param expectedType
     *            expected result type
     * @param context
     *            validation context
     * @param path
     *            path in application
     */
    public static void validateCommonExpression(String expression, RuntimeDataType expectedType, IValidationContext context, PathContext path) {
        // Looks up the expression support through the context's adapter, then delegates to the
        // overload that takes it explicitly.
        IEwfExpressionSupport eSupport = (IEwfExpressionSupport) context.getAdapter(IEwfExpressionSupport.class);
        AssertUtil.assertNotNull(eSupport, "cannot locate expression support");

        validateCommonExpression(expression, expectedType, context, path, eSupport);
    }

    /**
     * Validates one generic expression.
     *
     * @param expression
     *            expression string
     * @param expectedType
     *            expected result type
     * @param context
     *            validation context
     * @param path
     *            path in application
     * @param ep
     *            expression support
     */
    public static void validateCommonExpression(String expression, RuntimeDataType expectedType, IValidationContext context, PathContext path, IEwfExpressionSupport ep) {
        try {
            // Always compiles without a type hint, so the type check below compares against what
            // the expression naturally yields.
            IGeneralExpression compiled = ep.compile(expression, RuntimeDataType.NULL);

            // A NULL or ANY expected type accepts any compiled type.
            if (!expectedType.isNull() && !expectedType.isAny()) {
                RuntimeDataType compiledType = compiled.getType();

                if (!expectedType.equals(compiledType)) {
                    context.addMessage(Severity.ERROR, "wf.validate.expressions.incompatibleReturnType", new Object[] {expectedType, compiledType}, path);
                }
            }
        } catch (ExpressionConfigException e) {
            // Compilation errors are reported to the context under their own message key, not
            // thrown.
            context.addMessage(Severity.ERROR, e.getKey(), e.getArgs(), path);
        }
    }

    /**
     * With a null error list, a result with errors is still returned; with a list, errors are
     * copied into it and null is returned.
     */
    private static IEwfExpressionParserNode parseExpression(String input, List<EwfExpressionParserError> errors, boolean unixSafe) {
        EwfExpressionParser parser = new EwfExpressionParser();

        IEwfExpressionParserNode result = parser.parseExpression(input, unixSafe);

        if (result.hasErrors() && (errors != null)) {
            for (EwfExpressionParserError error : result.getErrors()) {
                errors.add(error);
            }

            return null;
        }

        return result;
    }

    public static String pathvarReplace(String input) {
        if (input == null) {
            return null;
        }

        return input.replaceAll("pathvar://(\\w+)", "\\${ewfGetPathVariable('$1')}");
    }
}
