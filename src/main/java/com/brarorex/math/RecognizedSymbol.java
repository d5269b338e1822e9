/*
 * Holds the ranked OCR choices for one cell. Each SymbolChoice inserts itself into its symbol's
 * list when constructed, which keeps the list sorted by falling confidence, so the getters read
 * the best choice from index 0.
 */
package com.brarorex.math;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The choices the OCR gave for one cell, best first.
 */
public class RecognizedSymbol implements Serializable {
    static final long serialVersionUID = 10112014L;
    public List<SymbolChoice> mChoices = new ArrayList<SymbolChoice>();

    public char getSymbol() {
        return mChoices.isEmpty() ? ' ' : mChoices.get(0).mSymbolChoice;
    }

    public float getConfidence() {
        return mChoices.isEmpty() ? 0 : mChoices.get(0).mConfidence;
    }

    public static class SymbolChoice implements Serializable {
        static final long serialVersionUID = 10112014L;
        public char mSymbolChoice;
        public float mConfidence;

        /**
         * Adds itself to symbol's choices, before the first weaker one.
         */
        public SymbolChoice(String choice, float confidence, RecognizedSymbol symbol) {
            // Only the first character of choice is kept; an empty string makes charAt throw.
            mSymbolChoice = choice.charAt(0);
            mConfidence = confidence;
            int k = 0;
            // Ties go after existing entries, so the earlier choice wins: adding 0.9, then 0.5,
            // then 0.5 again puts the last one at index 2.
            while (k < symbol.mChoices.size() && symbol.mChoices.get(k).mConfidence >= confidence)
                k++;
            symbol.mChoices.add(k, this);
        }
    }
}
