// Stand-in for the host platform's function signature (one variant of a function's arguments and result).
package com.garnolor.dqc.expressions.model.util;

public interface IGeneralFunctionVariant {
}
