/*
 * Value types Parameter encodes and decodes; JSON stores them by ordinal, so order matters.
 */
package veldenia.ambi.model;

public enum ParameterValueType {
    ParameterValueTypeInteger,
    ParameterValueTypeFloat,
    ParameterValueTypeBinary,
    ParameterValueTypeString,
    ParameterValueTypeVersion,
    ParameterValueTypeScene,
    ParameterValueTypeGroup,
}
