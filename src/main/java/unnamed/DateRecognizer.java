/*
 * Finds dates in recognized text lattices and picks one as the receipt date, with a confidence
 * level. recognize runs every finder over every lattice and pools the found texts for selectBest,
 * which parses each one through parseFoundText, scores it by length and by distance from now, and
 * keeps the highest score. parseFoundText picks the format at the matched pattern's index in
 * DATE_FORMATS. parse offers the same parsing for a plain string, and all parsing is in UTC.
 */
package unnamed;

import android.util.Pair;

import com.brarorex.app.Util;
import com.brarorex.math.Lattice;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognitionTextFinder;
import com.brarorex.math.RecognitionTextFinder.FoundText;
import com.brarorex.math.RecognizedDate;
import com.brarorex.math.RecognizedFeature.ElementRecognitionConfidence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class DateRecognizer {
	private static final Pattern[] DATE_PATTERNS = new Pattern[] {
			Pattern.compile("(?:[0-2][0-9]|3[0-1])-(?:0[1-9]|1[0-2])-(?:19|20)[0-9]{2}"),		// DD-MM-YYYY
			Pattern.compile("(?:[0-2][0-9]|3[0-1])\\.(?:0[1-9]|1[0-2])\\.(?:19|20)[0-9]{2}"),	// DD.MM.YYYY
			Pattern.compile("(?:[0-2][0-9]|3[0-1])/(?:0[1-9]|1[0-2])/(?:19|20)[0-9]{2}"),		// DD/MM/YYYY
			Pattern.compile("(?:19|20)[0-9]{2}-(?:0[1-9]|1[0-2])-(?:[0-2][0-9]|3[0-1])"),		// YYYY-MM-DD
			Pattern.compile("(?:19|20)[0-9]{2}\\.(?:0[1-9]|1[0-2])\\.(?:[0-2][0-9]|3[0-1])"),	// YYYY.MM.DD
			Pattern.compile("(?:[0-2][0-9]|3[0-1])\\.(?:0[1-9]|1[0-2])\\.[0-9]{2}"),			// DD.MM.YY
			Pattern.compile("(?:[0-2][0-9]|3[0-1])-(?:0[1-9]|1[0-2])-[0-9]{2}"),				// DD-MM-YY
			Pattern.compile("(?:[0-2][0-9]|3[0-1])/(?:0[1-9]|1[0-2])/[0-9]{2}")					// DD/MM/YY
	};

	/**
	 * Must stay index-aligned with DATE_PATTERNS, because parseFoundText uses the matched
	 * pattern's position to pick the format here; reordering one array alone parses fields in the
	 * wrong order.
	 */
	private static final String[] DATE_FORMATS = new String[] {
			"dd-MM-yyyy",	// DD-MM-YYYY
			"dd.MM.yyyy",	// DD.MM.YYYY
			"dd/MM/yyyy",	// DD/MM/YYYY
			"yyyy-MM-dd",	// YYYY-MM-DD
			"yyyy.MM.dd",	// YYYY.MM.DD
			"dd.MM.yy",		// DD.MM.YY
			"dd-MM-yy",		// DD-MM-YY
			"dd/MM/yy",		// DD/MM/YY
	};

	private static final String[] TIME_PATTERNS = new String[] {
			"nn:nn",
			"nn:nn:nn",
	};

	/**
	 * Each finder wraps one pattern with its separator; recognize tries them in this order, which
	 * also settles ties in selectBest.
	 */
	public static RecognitionTextFinder finders[] = new RecognitionTextFinder[] {
			RecognitionTextFinder.ofPatterns(true, "-", DATE_PATTERNS[0]), 
			RecognitionTextFinder.ofPatterns(true, ".", DATE_PATTERNS[1]), 
			RecognitionTextFinder.ofPatterns(true, "/", DATE_PATTERNS[2]), 
			RecognitionTextFinder.ofPatterns(true, "-", DATE_PATTERNS[3]), 
			RecognitionTextFinder.ofPatterns(true, ".", DATE_PATTERNS[4]), 
			RecognitionTextFinder.ofPatterns(true, ".", DATE_PATTERNS[5]), 
			RecognitionTextFinder.ofPatterns(true, "-", DATE_PATTERNS[6]),
			RecognitionTextFinder.ofPatterns(true, "/", DATE_PATTERNS[7]),
	};

	private static char[] SEPARATORS = new char[]{'-', '/', '.', ':'};

	public static RecognizedDate recognize(List<Lattice> lattices) {
		List<RecognitionTextFinder.FoundText> dateList = new ArrayList<>();
		for (Lattice lattice : lattices) {
			for (RecognitionTextFinder finder : finders) {
				List<RecognitionTextFinder.FoundText> textList = finder.findTexts(lattice);
				if (textList != null)
					dateList.addAll(textList);
			}
		}
		return selectBest(dateList);
	}

	/**
	 * Метод выбора наиболее "подходящей" даты из списка
	 */
	private static RecognizedDate selectBest(List<RecognitionTextFinder.FoundText> strDateList) {
		// Default result when nothing usable is found: the date from
		// getCurLocalTZIndependentDate(-1), NOT_RECOGNIZED, and no lattice position.
		RecognizedDate bestDate = new RecognizedDate();
		bestDate.date = Util.getCurLocalTZIndependentDate(-1);
		bestDate.confidence = ElementRecognitionConfidence.NOT_RECOGNIZED;

		if (strDateList == null || strDateList.isEmpty()) 
			return bestDate;

		// One day after the default date; it is the upper bound for auto-confirmation and the
		// point past which future dates are penalised.
		Calendar futureNearestDateCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		futureNearestDateCal.setTime(bestDate.date);
		futureNearestDateCal.add(Calendar.DATE, 1);
		Date finalDate = null;
		FoundText finalText = null;
		if (strDateList.size() > 1) {
			List<Pair<FoundText, Long>> dateRate = new ArrayList<>();
			for (FoundText text : strDateList) {
				long dateRateWeight = 0;
				// Ten or more characters means a four-digit-year format, which earns 100 points
				// over the two-digit-year ones.
				if (text.text.length() >= 10) {
					dateRateWeight += 100;
				}
				Date date;
				try {
					date = parseFoundText(text);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				long dateRateBetweenStartTransAndCurrent = date.getTime() - Calendar.getInstance().getTime().getTime();
				if (dateRateBetweenStartTransAndCurrent <= 0) {
					// Past dates score the bonus minus whole days elapsed, truncated toward zero:
					// a ten-character date three days ago scores 100 - 3 = 97.
					dateRate.add(new Pair<>(text, dateRateWeight + dateRateBetweenStartTransAndCurrent / 24L / 60L / 60L / 1000L));
					continue ;
				}
				// Future dates lose 100 points per day past futureNearestDateCal, multiplied
				// before dividing so part days count: a ten-character date two days past it scores
				// 100 - 200 = -100, while one before it gains points.
				dateRate.add(new Pair<>(
								text,
								dateRateWeight - (date.getTime() - futureNearestDateCal.getTime().getTime()) * 100L / 24L / 60L / 60L / 1000L
						)
				);
			}
			// The strict comparison keeps the earliest of equal scores, following lattice order
			// and then finder order; if no text parsed, finalDate stays null and the default is
			// returned.
			long maxRate = Long.MIN_VALUE;
			for (Pair<FoundText, Long> textRatePair : dateRate) {
				if (textRatePair.second > maxRate) {
					maxRate = textRatePair.second;
					finalText = textRatePair.first;
					try {
						finalDate = parseFoundText(finalText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			finalText = strDateList.get(0);
			try {
				finalDate = parseFoundText(finalText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (finalDate != null) {
			bestDate.date = finalDate;
			bestDate.ltr = LatticeResolver.wrap(finalText.lattice);
			bestDate.strValue = finalText.text;
			bestDate.ltLineIndex = finalText.ltLineNumber;
			bestDate.startPosOnLine = finalText.ltStartPosOnLine;
			bestDate.endPosOnLine = finalText.ltEndPosOnLine;
			// Full-year dates are auto-confirmed from one year ago up to futureNearestDateCal, and
			// short-year dates only within the last 30 days; anything else needs confirmation.
			if (finalText.text.length() >= 10) {
				Calendar yearDateCal = Calendar.getInstance();
				yearDateCal.add(Calendar.YEAR, -1);
				if ((finalDate.compareTo(yearDateCal.getTime()) >= 0)
						&& (finalDate.compareTo(futureNearestDateCal.getTime()) <= 0)) {
					bestDate.confidence = ElementRecognitionConfidence.RECOGNIZED_AUTO_CONFIRMED;
				} else {
					bestDate.confidence = ElementRecognitionConfidence.RECOGNIZED_REQUIRES_CONFIRMATION;
				}
			} else {
				Calendar monthDateCal = Calendar.getInstance();
				monthDateCal.add(Calendar.DATE, -30);
				if ((finalDate.compareTo(monthDateCal.getTime()) >= 0)
						&& (finalDate.compareTo(futureNearestDateCal.getTime()) <= 0)) {
					bestDate.confidence = ElementRecognitionConfidence.RECOGNIZED_AUTO_CONFIRMED;
				} else {
					bestDate.confidence = ElementRecognitionConfidence.RECOGNIZED_REQUIRES_CONFIRMATION;
				}
			}
		}

		return bestDate;
	}

	/**
	 * The date a text written in one of DATE_PATTERNS gives, or null.
	 */
	public static Date parse(String text) {
		FoundText ft = new FoundText();
		ft.text = text;
		// Patterns are tried in table order and the first full match decides; a null text matches
		// nothing and yields null.
		for (Pattern pattern : DATE_PATTERNS)
			if (text != null && pattern.matcher(text).matches())
				try {
					ft.matchedPattern = pattern;
					return parseFoundText(ft);
				} catch (ParseException e) {
					return null;
				}
		return null;
	}

	/**
	 * Finds the matched pattern by identity, so matchedPattern must be the very Pattern object
	 * from DATE_PATTERNS; otherwise i becomes -1 and the lookup throws, which selectBest catches
	 * like a parse failure. SimpleDateFormat is lenient by default, so a day the patterns allow
	 * but the month lacks, such as 31.02.2020, rolls over into March.
	 */
	private static Date parseFoundText(FoundText text) throws ParseException {
		int i = 0;
		for (; i < DATE_PATTERNS.length; i++) {
			if (text.matchedPattern == DATE_PATTERNS[i])
				break;
		}
		if (i == DATE_PATTERNS.length)
			i = -1;
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i]);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(text.text);
	}

}
