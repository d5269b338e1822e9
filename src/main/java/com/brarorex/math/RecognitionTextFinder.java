/*
 * Finds text in rows of recognized symbols in one of two modes, fixed by the factory used. Pattern
 * mode (ofPatterns) turns the symbols into an uppercase string with symbolsToString, one character
 * per symbol, and runs regular expressions on it. In that mode matchScore tests one array,
 * findInLine lists the matches on a line, and findTexts collects them over all lattice lines. Word
 * mode (forWords) compares each word with each symbol's candidate choices and tolerates misreads:
 * matchScore scores through scoreWords, and findWordSequence finds the words in order across
 * lattice lines. findInLine, and so findTexts, find nothing in word mode.
 */
package com.brarorex.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brarorex.math.RecognizedSymbol.SymbolChoice;

/**
 * 
 * RecognitionTextFinder finds fragments of recognized symbols matching either
 * regular expression patterns or a sequence of words.
 *  
 * Words are given as one text split with some spaces, then spaces will be ignored.
 *
 */
public final class RecognitionTextFinder {
	/**
	 * True in word mode and false in pattern mode; the fields of the other mode stay unset.
	 */
	private boolean splitMode;

	private String[] words;
	private int maxGap;

	Pattern[] patterns;
	private boolean numericMode;
	private String allowedChars;

	RecognitionTextFinder() { }
	
	public static RecognitionTextFinder forWords(String words, int maxGap) {
		RecognitionTextFinder rtf = new RecognitionTextFinder();
		rtf.splitMode = true;
		// Runs of whitespace separate the words and are dropped, so spaces are never matched.
		// Letters must be uppercase, because scoreWords compares each word character as given with
		// uppercased choices.
		rtf.words = words.split("\\s+");
		rtf.maxGap = maxGap;
		return rtf;
	}
	
	public static RecognitionTextFinder ofPatterns(boolean numericMode, String allowedChars, Pattern ... patterns) {
		RecognitionTextFinder rtf = new RecognitionTextFinder();
		rtf.splitMode = false;
		rtf.patterns = new Pattern[patterns.length];
		for (int i = 0; i < patterns.length; i++)
			rtf.patterns[i] = patterns[i];
		rtf.numericMode = numericMode;
		rtf.allowedChars = allowedChars;
		return rtf;
	}
	
	/**
	 * Calcs match score, 0 meaning no match; with patterns an exact match gives 1.
	 */
	final float matchScore(RecognizedSymbol[] ss) {
		// Pattern mode gives 1 when any pattern matches anywhere in the string and 0 otherwise,
		// with no partial score. Word mode starts at position 0 with the first word.
		if (!this.splitMode) {
			String s = this.symbolsToString(ss, true);
						
			for (Pattern pattern : this.patterns) {
				Matcher matcher = pattern.matcher(s);
				if (matcher.find()) {				
					// textual form of the symbols, for debugging
					String s2 = "";
					for (RecognizedSymbol rs : ss)
						s2 = s2 + (rs != null ? rs.getSymbol() : " ");
					return 1.0f;
				}
			}
			return 0.0f;
		} else {
			return this.scoreWords(ss, 0, 0);
		}
	}
	
	/**
	 * 
	 * @param startPos - position in ss relative to which start words match
	 */
	private float scoreWords(RecognizedSymbol[] ss, int startPos, int wordIndex) {
		float maxScore = 0;
		
		if (startPos >= ss.length)
			return maxScore;
		
		String word = words[wordIndex];
		
		/*
		 * probPrefSums[j] = probPrefSums[j-1] + match score of ss[i] for word[j]
		 */
		float[] probPrefSums = new float[word.length()];
		
		// ss[i] from startPos to ss.length - 1
		// word by j from 0 (prefix)
		for (int i = startPos; i < ss.length; i++) {
			// Descending j keeps probPrefSums[j-1] at its value from the previous symbol, so each
			// entry extends a prefix that ended one symbol earlier.
			for (int j = word.length() - 1; j >= 0; j--) {											
				float matchScore = 0;
				find_match: {
					if (ss[i] == null) break find_match;
					for (SymbolChoice sc : ss[i].mChoices) {
						if (Character.toUpperCase(sc.mSymbolChoice) == word.charAt(j)) {
							matchScore = sc.mConfidence / ss[i].mChoices.get(0).mConfidence;
							break find_match;
						}
					}
				}
				float sum = (j > 0 ? probPrefSums[j-1] : 0) + matchScore; 
				// A prefix of j+1 letters survives only if its scores total at least j, so at most
				// one letter's worth may be missing. For ABCD, scores 1,0,1,1 reach 3 at j=3 and
				// pass, while 1,0,0 total 1 at j=2 and are reset.
				if (sum < j) sum = 0;		
				probPrefSums[j] = sum;
			}
			
			// try to terminate
			float lastSum = probPrefSums[probPrefSums.length - 1];
			// On the last symbol, a word cut off by the end of the array still counts when every
			// letter but the last scored in full. For TOTAL ending in TOTA, probPrefSums[3] is 4
			// and is used instead.
			if (i == ss.length - 1 && lastSum == 0 && probPrefSums.length > 1
					&& probPrefSums[probPrefSums.length - 2] == probPrefSums.length - 1)
				lastSum = probPrefSums[probPrefSums.length - 2];
			if (lastSum > 0) {
				// minus part for misprints				
				float score = (lastSum / word.length());
				// Words of up to three letters need a perfect 1.0 and then lose 1.75/(length+1),
				// so three letters give 0.5625. Longer words gain 0.25 per letter beyond four, so
				// six letters totalling 5.5 give 5.5/6 + 0.5 ≈ 1.42.
				if (word.length() <= 3 && score != 1.0f)
					continue;
				if (word.length() <= 3) {
					score = score - 1.75f / (word.length() + 1);
				} else {
					score = score + 0.25f * (word.length() - 4);
				}
				if (wordIndex < this.words.length - 1) {
					// The next word is searched from i+2, so at least one symbol separates the two
					// words.
					float nextScore = this.scoreWords(ss, i + 2, wordIndex + 1);
					if (nextScore == 0)
						return 0;
					score += nextScore; 
				}
				
				if (score > maxScore)
					maxScore = score;
				
				// textual form with the matched word marked, for debugging
				String s = "";
				for (int x = 0; x < ss.length; x++) {
					if (x == i - word.length() + 1)
						s = s + " [ ";
					s = s + (ss[x] == null ? " " : ss[x].getSymbol());
					if (x == i)
						s = s + " ] ";					
				}
			}
		}
		
		return maxScore;
	}

	/**
	 * Runs findInLine on each line from minI to maxI, using minJ as the column offset. It tags
	 * each result with the lattice and sorts all results by line, then by start column.
	 */
	public final List findTexts(Lattice l) {
		List fts = new ArrayList();
		for (int i = l.minI; i <= l.maxI; i++) {
			List flFts = this.findInLine(i,
					l.getLineSymbols(i, l.maxJ + 1, false),
					l.minJ
			);
			if (flFts == null)
				continue;
			for (FoundText ft : (List<FoundText>) flFts) {
				ft.lattice = l;
				fts.add(ft);
			}
		}
				
		if (!fts.isEmpty())
			Collections.sort(fts, new Comparator() {
			public final int compare(Object arg0, Object arg1) {
				FoundText f1 = (FoundText) arg0;
				FoundText f2 = (FoundText) arg1;
				if (f1.ltLineNumber != f2.ltLineNumber)
					return f1.ltLineNumber - f2.ltLineNumber;
				return f1.ltStartPosOnLine - f2.ltStartPosOnLine; 
			}
		});		
		return fts;
	}
	
	/**
	 * Matches each pattern against the line string and records every match with an inclusive
	 * column range, which is the string position plus lSymbolsOffset. Returns null in word mode.
	 */
	public final List findInLine(int lineNumber, RecognizedSymbol[] lineSymbols, int lSymbolsOffset) {
		if (!this.splitMode) {
			List fts = new ArrayList();
	
			String s = symbolsToString(lineSymbols, true);
			for (Pattern pattern : this.patterns) {
				
				Matcher matcher = pattern.matcher(s);
				int offset = 0;
				while (offset < s.length() && matcher.find(offset)) {
					FoundText ft = new FoundText();
					ft.text = matcher.group();
					ft.matchedPattern = pattern;
					ft.ltLineNumber = lineNumber;
					ft.ltStartPosOnLine = lSymbolsOffset + matcher.start();
					ft.ltEndPosOnLine =  lSymbolsOffset + matcher.end() - 1;
					fts.add(ft);
					// Restarting one past the last match start also reports overlapping matches:
					// \d+ on 123 yields 123, 23 and 3. Several patterns may report the same span.
					offset = matcher.start() + 1;
				}
			}
			return fts;
		}
		return null;
	}

	/**
	 * Emits one character per symbol, with a space for null, so string indices equal array
	 * indices. With neither numeric mode nor allowed characters, the top symbol is used. Otherwise
	 * the choices are scanned in order, the first usable one wins, and the top symbol is the
	 * fallback.
	 */
	public final String symbolsToString(RecognizedSymbol[] ss, boolean upperCase) {
		String s = "";
		for (RecognizedSymbol rs : ss) {
			if (rs == null) {
				s = s + " ";
				continue;
			}
			char c;
			if (!this.numericMode && this.allowedChars == null) {
				c = rs.getSymbol();
			} else {
				c = 0;
				find_best: for (SymbolChoice sc : rs.mChoices) {
					if (this.numericMode && Character.isDigit(sc.mSymbolChoice)) {
						c = sc.mSymbolChoice;
						break find_best;
					} else if (this.allowedChars != null && this.allowedChars.indexOf(sc.mSymbolChoice) >= 0) {
						c = sc.mSymbolChoice;
						break find_best;
					}
					// In numeric mode the listed look-alike letters read as 0 or 3. Because the
					// check runs per choice, such a letter ranked above a digit wins over the
					// digit.
					if (this.numericMode) {
						// standard mistakes
						switch (sc.mSymbolChoice) {
						case 'O': case 'o': case '\u041e': case '\u043e':
							c = '0';
							break find_best;
						case '\u0417': case '\u0437':
							c = '3';
							break find_best;
						}
					}					
				}
				if (c == 0)
					c = rs.getSymbol();
			}
			if (upperCase && Character.isLowerCase(c))
				c = Character.toUpperCase(c);
			s = s + c;
		}
		return s;
	}
	
	/**
	 * Finds words[wordIndex] on lines firstLineIndex to lastLineIndex, starting at column
	 * wordNumber on the first line and at minJ on later lines. It then finds the following words
	 * recursively and returns them all in word order, or null if any word is missing. Only the
	 * first end column where the word fits is taken, and a failure of a later word is not retried
	 * elsewhere.
	 */
	public final List findWordSequence(Lattice l, int firstLineIndex, int lastLineIndex, int wordNumber, int wordIndex) {
		if (wordNumber > l.maxJ)
			return null;
		
		String word = words[wordIndex];

		int[] probPrefSums = new int[word.length()];
		boolean[] match = new boolean[word.length()];
		
		for (int i = firstLineIndex; i <= lastLineIndex; i++) {
			int startJ = i == firstLineIndex ? wordNumber : l.minJ;
			if (l.maxJ - startJ + 1 < word.length())
				continue;
			Arrays.fill(probPrefSums, 0);
			// symbol index by j
			for (int j = startJ; j <= l.maxJ; j++) {
				// Descending w keeps probPrefSums[w-1] at its value from column j-1. Matching is
				// exact and case-insensitive, and an absent cell counts as a miss.
				for (int w = match.length - 1; w >= 0; w--) {
										
					match[w] = false;
					
					RecognizedSymbol rs;
					{
						Lattice.LatticeCell lc = l.getLatticeCell(i, j);
						rs = (lc != null ? lc.getRecognizedSymbol() : null);
					}
					find_match: {
						if (rs == null) break find_match;
						for (SymbolChoice sc : rs.mChoices) {
							if (Character.toUpperCase(sc.mSymbolChoice) == Character.toUpperCase(word.charAt(w))) {
								match[w] =true;
								break find_match;
							}
						}
					}
					int sum = (w > 0 ? probPrefSums[w-1] : 0) + (match[w] ? 1 : 0); 
					// Allowed misses depend on word length: none up to 4 letters, one up to 8, two
					// up to 12, then three. With one miss allowed, TOTAL read as T0TAL still
					// passes.
					int allowedMisses =
						match.length <= 4 ? 0 :
						match.length <= 8 ? 1 :
						match.length <= 12 ? 2 :
						3;
					
					if (sum <= w - allowedMisses)
						sum = 0;
					probPrefSums[w] = sum;
				}
				// try to terminate
				if (probPrefSums[probPrefSums.length - 1] <= 0)
					continue;
				
				{
					// line text with the matched word marked, for debugging
					String s = "";
					for (int x = l.minJ; x < l.maxJ; x++) {
						if (x == j - word.length() + 1)
							s = s + " [";
						Lattice.LatticeCell lc = l.getLatticeCell(i, x);
						RecognizedSymbol rs = (lc != null ? lc.getRecognizedSymbol() : null);
						s = s + (rs == null ? " " : rs.getSymbol());
						if (x == j)
							s = s + "] ";					
					}
				}

				List fts;
				if (wordIndex < this.words.length - 1) {
					
					// The next word moves to the next line when fewer columns than its length
					// remain after j. Otherwise it may start right after j, with no gap.
					boolean newLine = (l.maxJ - j) < this.words[wordIndex + 1].length();
					
					fts = this.findWordSequence(l,
							newLine ? i + 1 : i,
							lastLineIndex,
							newLine ? l.minJ : (j + 1),
							wordIndex + 1
					);
					if (fts == null)
						return null;
				} else {
					fts = new ArrayList();
				}
				
				FoundText ft = new FoundText();
				ft.lattice = l;
				ft.ltLineNumber = i;
				ft.ltStartPosOnLine = j - word.length() + 1;
				ft.ltEndPosOnLine = j;
				ft.text = word;
				
				// exclude positions without symbol
				for (int x = ft.ltStartPosOnLine; x <= ft.ltEndPosOnLine; x++) {
					Lattice.LatticeCell lc = ft.lattice.getLatticeCell(ft.ltLineNumber, x);
					if (lc == null)
						ft.ltStartPosOnLine++;
					else
						break;
				}
				for (int x = ft.ltEndPosOnLine; x >= ft.ltStartPosOnLine; x--) {
					Lattice.LatticeCell lc = ft.lattice.getLatticeCell(ft.ltLineNumber, x);
					if (lc == null)
						ft.ltEndPosOnLine--;
					else
						break;
				}

				if (ft.ltStartPosOnLine > ft.ltEndPosOnLine)
					return null;
				
				// Prepending puts this word ahead of the later words that the recursive call
				// already added.
				fts.add(0, ft);
				return fts;
			}
		}
		return null;
	}

	/**
	 * Result record: text is the pattern match or the searched word, and the column range on
	 * ltLineNumber is inclusive.
	 */
	public static class FoundText {
		public String text;
		public Pattern matchedPattern;
		public Lattice lattice;
		public int ltLineNumber;
		public int ltStartPosOnLine;
		public int ltEndPosOnLine;
		public int match;
		public String errorsNumber;
	}
}
