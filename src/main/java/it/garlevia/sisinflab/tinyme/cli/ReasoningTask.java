/*
 * Translates reasoning task names, as typed on the command line, into these constants and back.
 * fromString matches a string against the private name constants and returns NONE for anything it
 * does not know. toString maps each constant back to the same name, so every constant survives a
 * round trip through its string. allStrings lists the names users may give.
 */
package it.garlevia.sisinflab.tinyme.cli;

import java.util.Arrays;
import java.util.List;

enum ReasoningTask {
	/**
	 * Stands for an unknown or absent task: fromString returns it for every string that is not
	 * listed, and its string form is "none".
	 */
	NONE,
	
	TBOX,
	ABOX,
	
	CLASSIFICATION,
	COHERENCE,
	NORMALIZATION,
	SATISFIABILITY,
	SUBSUMPTION,
	
	COMPATIBILITY,
	ABDUCTION,
	CONTRACTION,
	COVERING,
	BONUS,
	DIFFERENCE,
	MAX_PENALTY,
	ABDUCTION_CONTRACTION
	;
	
	/**
	 * These names serve as switch case labels, so they must stay compile-time constants and must
	 * all be distinct.
	 */
	private static final String TBOX_NAME = "tbox";
	private static final String ABOX_NAME = "abox";
	
	private static final String CLASSIFICATION_NAME = "classification";
	private static final String COHERENCE_NAME = "coherence";
	private static final String NORMALIZATION_NAME = "normalization";
	private static final String SATISFIABILITY_NAME = "satisfiability";
	private static final String SUBSUMPTION_NAME = "subsumption";
	
	private static final String COMPATIBILITY_NAME = "compatibility";
	private static final String ABDUCTION_NAME = "abduction";
	private static final String CONTRACTION_NAME = "contraction";
	private static final String COVERING_NAME = "covering";
	private static final String BONUS_NAME = "bonus";
	private static final String DIFFERENCE_NAME = "difference";
	private static final String MAX_PENALTY_NAME = "max-penalty";
	private static final String ABDUCTION_CONTRACTION_NAME = "abduction-contraction";
	
	/**
	 * "none" is left out of allStrings, yet fromString("none") still gives NONE through the
	 * default branch.
	 */
	private static final String NONE_NAME = "none";
	
	/**
	 * Lists the names in declaration order, without NONE. Arrays.asList returns a fixed-size list,
	 * so callers cannot add or remove entries.
	 */
	public static List<String> allStrings() {
		return Arrays.asList(
				TBOX_NAME, 
				ABOX_NAME, 
				
				CLASSIFICATION_NAME,
				COHERENCE_NAME,
				NORMALIZATION_NAME,
				SATISFIABILITY_NAME,
				SUBSUMPTION_NAME,
				
				COMPATIBILITY_NAME,
				ABDUCTION_NAME,
				CONTRACTION_NAME,
				COVERING_NAME,
				BONUS_NAME,
				DIFFERENCE_NAME,
				MAX_PENALTY_NAME,
				ABDUCTION_CONTRACTION_NAME
				);
	}

	/**
	 * Matching is exact and case-sensitive, so "TBox" gives NONE. A null argument throws
	 * NullPointerException, because a switch on a String dereferences it.
	 */
	public static ReasoningTask fromString(String string) {
		switch(string) {
			case TBOX_NAME: {
				return TBOX;
			}
			case ABOX_NAME: {
				return ABOX;
			}
			case CLASSIFICATION_NAME: {
				return CLASSIFICATION;
			}
			case COHERENCE_NAME: {
				return COHERENCE;
			}
			case NORMALIZATION_NAME: {
				return NORMALIZATION;
			}
			case SATISFIABILITY_NAME: {
				return SATISFIABILITY;
			}
			case SUBSUMPTION_NAME: {
				return SUBSUMPTION;
			}
			case COMPATIBILITY_NAME: {
				return COMPATIBILITY;
			}
			case ABDUCTION_NAME: {
				return ABDUCTION;
			}
			case CONTRACTION_NAME: {
				return CONTRACTION;
			}
			case COVERING_NAME: {
				return COVERING;
			}
			case BONUS_NAME: {
				return BONUS;
			}
			case DIFFERENCE_NAME: {
				return DIFFERENCE;
			}
			case MAX_PENALTY_NAME: {
				return MAX_PENALTY;
			}
			case ABDUCTION_CONTRACTION_NAME: {
				return ABDUCTION_CONTRACTION;
			}
			default: {
				return NONE;
			}
		}
	}

	/**
	 * For example, MAX_PENALTY gives "max-penalty", which fromString maps back to MAX_PENALTY.
	 */
	@Override
	public String toString() {
		switch(this) {
			case TBOX: {
				return TBOX_NAME;
			}
			case ABOX: {
				return ABOX_NAME;
			}
			case CLASSIFICATION: {
				return CLASSIFICATION_NAME;
			}
			case COHERENCE: {
				return COHERENCE_NAME;
			}
			case NORMALIZATION: {
				return NORMALIZATION_NAME;
			}
			case SATISFIABILITY: {
				return SATISFIABILITY_NAME;
			}
			case SUBSUMPTION: {
				return SUBSUMPTION_NAME;
			}
			case COMPATIBILITY: {
				return COMPATIBILITY_NAME;
			}
			case ABDUCTION: {
				return ABDUCTION_NAME;
			}
			case CONTRACTION: {
				return CONTRACTION_NAME;
			}
			case COVERING: {
				return COVERING_NAME;
			}
			case BONUS: {
				return BONUS_NAME;
			}
			case DIFFERENCE: {
				return DIFFERENCE_NAME;
			}
			case MAX_PENALTY: {
				return MAX_PENALTY_NAME;
			}
			case ABDUCTION_CONTRACTION: {
				return ABDUCTION_CONTRACTION_NAME;
			}
			// Only NONE reaches this branch, because every other constant has its own case.
			default: {
				return NONE_NAME;
			}
		}
	}
	
}
