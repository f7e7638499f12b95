package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Password;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Builds a URL resource directly from values typed into the task, instead of looking a registered
 * resource up by name. The URL is a full workflow expression, the user name is a semi-expression,
 * and the password is kept as a stored string marked for encryption.
 */
public class URLExpression implements IUrlResourceConfig {

    private String url;
    private String userName;
    private String password;

    @WorkflowExpression
    @DisplayPriority(priority = 10)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @WorkflowExpression(semiExpression = true)
    @DisplayPriority(priority = 11)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Password(encrypt = true)
    @DisplayPriority(priority = 12)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public IUrlResource urlResourceConf(IEwfTaskExecutionContext ctx) {
        String evaluatedUrl = ctx.evaluateExpression(url).getStringValue("");

        String evaluatedUser = StringUtil.trimToNull(ctx.evaluateEwfSemiExpressionToString(userName, false));

        return new UrlResource(evaluatedUrl, evaluatedUser, password);
    }

    @Override
    public void validate(IValidationContext context, PathContext path) {

    }
}
