/*
 * Validates string properties annotated with WorkflowExpression. The annotation's semiExpression
 * flag chooses between the semi-expression check and the common-expression check, which uses an
 * expected return type. The two static helpers can also be called directly. When
 * validateExpression is given local variable names, it builds a local expression support so those
 * names are in scope. A null expression passes without any check.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.sql.EwfSqlMappingHelper;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.adt.variables.SemiExpressionDescriptor;
import com.garnolor.dqc.commons.annotations.AnnotationsDefaultValues;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.IValidator;
import com.garnolor.dqc.model.validation.PathContext;

import java.lang.annotation.Annotation;
import java.util.Set;

public class WorkflowExpressionValidator implements IValidator {

  @Override
  public void validate(Annotation annotation, Object value, PropertyDescriptor pd,
      IValidationContext ctx, PathContext path) {

    // Null is allowed through, but any non-string value is a model error and throws rather than
    // adding a validation message.
    if (value != null && ! (value instanceof String)) {
        throw new IllegalStateException("Invalid expression property type: " + value.getClass());
    }
    final String expression = (String) value;
    final WorkflowExpression expAnn = (WorkflowExpression) annotation;

    if (expAnn.semiExpression()) {
      validateSemiExpression(expression, expAnn.unixStyle(), ctx, path);
    } else {

      // The annotation's default returnType is mapped to null by convertToNull before it is
      // converted to a runtime type.
      final RuntimeDataType type = RuntimeDataType
        .valueOf((DataTypeEnum) AnnotationsDefaultValues.convertToNull(expAnn.returnType()));
      validateExpression(expression, type, ctx, path, null);

    }
  }

  /**
   * Perform validation of the semi expression
   *
   * @param expression expression to validate
   * @param unixStyle is presented the given semi expression detector works in unix style (e.g. in
   *        visual expression)
   * @param ctx to acquire parameters, send errors, etc.
   * @param path path context
   * */
  public static SemiExpressionDescriptor validateSemiExpression(String expression, boolean unixStyle,
      IValidationContext ctx, PathContext path) {
    // A null expression yields a descriptor built with both flags true and adds no message.
    if (expression == null) {
      // we are valid
      return new SemiExpressionDescriptor(true,true);
    }
    return EwfExpressionTools.validateSemiExpression(expression, ctx, path, unixStyle);
  }

  public static void validateExpression(String expression, RuntimeDataType expectedType,
      IValidationContext ctx, PathContext path, Set<String> localVariables) {

    if (expression == null) {
      // we are valid
      return;
    }

    // This is looked up before the branch, but it is used only on the local-variable path;
    // WorkflowValidationContext.getAdapter answers this request with its wrapped context.
    final IEwfValidationContext ewfCtx =
        (IEwfValidationContext) ctx.getAdapter(IEwfValidationContext.class);

    // With no local variables, the context's own expression support is used. With any set, even an
    // empty one, a local support is built whose variables are the given names.
    if (localVariables == null) {
      EwfExpressionTools.validateCommonExpression(expression, expectedType, ctx, path);
    } else {
      // expression have some local variables -> exists some local binding
      final IEwfExpressionSupport support = EwfSqlMappingHelper.createLocalExpressionSupport(
          ewfCtx,
          EwfSqlMappingHelper.createStringVariableMap(localVariables));

      EwfExpressionTools.validateCommonExpression(expression, expectedType, ctx, path, support);
    }
  }
}
