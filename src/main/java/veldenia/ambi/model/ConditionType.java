/*
 * Kinds of condition node; Condition writes the ordinal as the type tag, so the declaration order
 * is part of the encoding.
 */
package veldenia.ambi.model;

public enum ConditionType {
	ConditionActivate,
	ConditionFlick,
	ConditionDeactivate,
	ConditionAnd,
	ConditionOr,
	ConditionNot,
	ConditionTimeEQ,
	ConditionTimeLT,
	ConditionTimeLE,
	ConditionTimeGE,
	ConditionTimeGT,
	ConditionTimeWithOffsetEQ,
	ConditionTimeWithOffsetLT,
	ConditionTimeWithOffsetLE,
	ConditionTimeWithOffsetGE,
	ConditionTimeWithOffsetGT,
}
