// Stand-in for the host platform's bean viewer: a table of a bean's readable properties and their values.
package com.garnolor.dqc.web.page.elements.bean;

import com.garnolor.dqc.web.page.elements.AbstractPageElement;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class BeanViewer extends AbstractPageElement {
    private final Object bean;

    public BeanViewer(Object bean) {
        this.bean = bean;
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "table");
        if (bean != null) {
            try {
                BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    Method getter = pd.getReadMethod();
                    if (getter == null) {
                        continue;
                    }
                    html.append("<tr><th>").append(escape(pd.getName())).append("</th><td>");
                    html.append(escape(valueText(getter)));
                    html.append("</td></tr>");
                }
            } catch (IntrospectionException e) {
                html.append("<tr><td>").append(escape(e.toString())).append("</td></tr>");
            }
        }
        html.append("</table>");
    }

    private String valueText(Method getter) {
        Object value;
        try {
            value = getter.invoke(bean);
        } catch (Exception e) {
            return "(" + e.getClass().getSimpleName() + ")";
        }
        if (value != null && value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(Array.get(value, i));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }
}
