/*
 * Scans recognized character lattices of a receipt for money amounts and labels each one with a
 * receipt element type, such as total, discount, payment or position cost. addLattice has to be
 * called for every lattice before extractNumbers, which does the rest. It builds a text line from
 * each lattice row and matches amount patterns. It then drops numbers that lie inside texts found
 * by DateRecognizer's finders, fits a band of right-aligned amounts per lattice, links
 * price-times-amount pairs and scores keyword text to the left of each number. Finally it picks a
 * total and balances position costs against it through SignSelector. All steps share and rewrite
 * the numbers list, and later steps depend on the order that sortNumbers gives it: by lattice,
 * then line, then end column.
 */
package com.brarorex.math;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.brarorex.app.BraroRexApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DateRecognizer;
import unnamed.NumberBaseline;
import unnamed.SignSelector;

/**
 * Lattices and numbers are per-instance lists that are never cleared here, while the patterns and
 * keyword finders are static and shared by all instances.
 */
public class SumElementFinder {
    /**
     * Every parsed amount is rebuilt with this as its only separator, so Float.parseFloat can read
     * it; for example, group texts "1,234" and "56" become "1234.56".
     */
    public static final String decDelimiter = ".";
    /**
     * Needs at least two fraction digits, so "12,5" is not an amount here, while "12,50" gives the
     * groups "12" and "50".
     */
    private static Pattern decimalPattern = Pattern.compile("(\\d+)[,.](\\d{2,})");
    /**
     * The empty first group keeps groupCount at two, so the shared conversion yields values like
     * ".50"; the separator has to follow whitespace.
     */
    private static Pattern leadingDecimalPattern = Pattern.compile("\\s+()[,.](\\d{2,})");
    /**
     * On "12,345.67" group 1 is "12,345" and its commas are stripped, giving "12345.67".
     * decimalPattern alone would first read the same text as "12.345".
     */
    private static Pattern commaThousandsPattern = Pattern.compile("(\\d{1,3}(?:[,]\\d{3})+)[.,](\\d{2,})");
    private static Pattern apostrophePattern = Pattern.compile("(\\d{1,3}(?:[']\\d{3})+)[.,](\\d{2,})");
    private static Pattern quotePattern = Pattern.compile("(\\d{1,3}(?:[\"]\\d{3})+)[.,](\\d{2,})");
    /**
     * For example, "1 234,50" gives "1234.50". Lines are built with a space for every empty cell,
     * so a gap of one column can join digit groups.
     */
    private static Pattern spaceThousandsPattern = Pattern.compile("(\\d{1,3}(?:[ ]\\d{3})+)[.,](\\d{2,})");
    /**
     * Only used when the integer-sum preference is on. It needs at least four digits; an optional
     * leading '=', '*', '≡' or '-' is matched but kept out of group 1, so the number's start
     * column skips it.
     */
    private static Pattern integerPattern = Pattern.compile("\\b(?:[=\\*≡-]?)(\\d{4,})\\b");
    /**
     * For example, "12 500" becomes "12500". This pattern has one group, so the conversion only
     * strips spaces.
     */
    private static Pattern spacedIntegerPattern = Pattern.compile("\\b(?:[=\\*≡-]?)(\\d{1,3}(?:[ ]\\d{3})+)\\b");

    /**
     * Every pattern in this array scans every line, and a match from each pattern becomes its own
     * number even when spans overlap.
     */
    private static Pattern[] valuePatterns = new Pattern[] {
        decimalPattern,
        leadingDecimalPattern, //Для десятичных чисел без целой части, например, " ,XX"
        commaThousandsPattern, //Разбор чисел вроде 12,345.67
        apostrophePattern,
        quotePattern,
        spaceThousandsPattern};

    private static Pattern[] integerPatterns = new Pattern[] {
            integerPattern,
            spacedIntegerPattern
    };

    /**
     * These plain patterns accept any fraction length and bare digit runs. They feed the
     * multiplication search and tryParseNumberFeature rather than the amount extraction.
     */
    private static Pattern digitsPattern = Pattern.compile("\\d+");
    private static Pattern plainDecimalPattern = Pattern.compile("(\\d+)[,.](\\d+)");
    private static Pattern commaThousandsPlainPattern = Pattern.compile("(\\d{1,3}(?:[,]\\d{3})+)[,.](\\d+)");
    private static Pattern apostrophePlainPattern = Pattern.compile("(\\d{1,3}(?:[']\\d{3})+)[,.](\\d+)");
    private static Pattern quotePlainPattern = Pattern.compile("(\\d{1,3}(?:[\"]\\d{3})+)[,.](\\d+)");
    private static Pattern spaceThousandsPlainPattern = Pattern.compile("(\\d{1,3}(?:[ ]\\d{3})+)[,.](\\d+)");
    /**
     * Has no capture group, so its whole match, minus spaces, is taken as the value.
     */
    private static Pattern spaceThousandsGroupPattern  = Pattern.compile("\\d{1,3}(?:[ ]\\d{3})+");

    /**
     * Order matters to tryParseNumberFeature, which keeps the first finder whose full-span match
     * fits. linkMultiplication tries every pair of these finders.
     */
    private static RecognitionTextFinder finders[] = new RecognitionTextFinder[] {
            RecognitionTextFinder.ofPatterns(true, null, digitsPattern),
            RecognitionTextFinder.ofPatterns(true, ",.", plainDecimalPattern),
            RecognitionTextFinder.ofPatterns(true, ",.", commaThousandsPlainPattern), //Разбор чисел вроде 12,345.67
            RecognitionTextFinder.ofPatterns(true, ",.'", apostrophePlainPattern), //Разбор чисел вроде 12'345.67
            RecognitionTextFinder.ofPatterns(true, ",.\"", quotePlainPattern),
            RecognitionTextFinder.ofPatterns(true, ",.", spaceThousandsPlainPattern),
            RecognitionTextFinder.ofPatterns(true, ",.", spaceThousandsGroupPattern),
    };

    private static RecognitionTextFinder digitsFinder = RecognitionTextFinder.ofPatterns(true, null, Pattern.compile("\\d+"));

    /**
     * Maps each SEType that has keywords to an array of word finders, one per phrase. Types
     * without an entry, such as TOTAL_TAX, are never raised by scoreTypes.
     */
    static final Map typeFinders = new HashMap();

    static
    {
        Map typeFindersDict = new HashMap();
        // Phrases are upper-case Russian word stems. One phrase may serve two types: the discount
        // word is listed under both TOTAL_DISCOUNT and POSITION_DISCOUNT, so one match scores
        // both.
        typeFindersDict.put(RecognizedNumber.SEType.TOTAL_COST, new String[]{"ИТОГ", "ИТОГО", "ВСЕГО", "СУММА", "ИТОГ ОПЛАТЕ", "СУММА ОПЛАТЕ", "ВСЕГО ОПЛАТЕ", "К ОПЛАТЕ", "ПРОДАЖА"});
        typeFindersDict.put(RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED, new String[]{"СО СКИДК", "ИТОГ СО СКИДК", "ИТОГ С УЧЕТ СКИДОК"});
        typeFindersDict.put(RecognizedNumber.SEType.TOTAL_DISCOUNT, new String[]{"СКИДКА", "ИТОГ СКИДКА", "СКИДКА НА СУММУ", "СУММА СКИДОК"});
        typeFindersDict.put(RecognizedNumber.SEType.SUBTOTAL_COST, new String[]{"ПОДИТОГ", "ПРОМЕЖУТ ИТОГ"});
        typeFindersDict.put(RecognizedNumber.SEType.POSITION_DISCOUNT, new String[]{"СКИДКА", "НАКОПИТЕЛЬН"});
        typeFindersDict.put(RecognizedNumber.SEType.POSITION_COST_DISCOUNTED, new String[]{"СУММА СО СКИДК", "СУММА УЧЕТ СКИДК", "СТОИМОС СО СКИДК"});
        typeFindersDict.put(RecognizedNumber.SEType.POSITION_TAX, new String[]{"НАЛОГ","НДС"});
        typeFindersDict.put(RecognizedNumber.SEType.CHANGE, new String[]{"СДАЧА"});
        typeFindersDict.put(RecognizedNumber.SEType.CASH_PAYMENT, new String[]{"НАЛИЧН"});
        typeFindersDict.put(RecognizedNumber.SEType.CARD_PAYMENT, new String[]{"БЕЗНАЛ", "БЕЗНАЛИЧН", "ПЛАТ КАРТ", "БАНКОВСК КАРТ", "Б/Н", "ОПЛАТА КАРТ"});

        for (Map.Entry<RecognizedNumber.SEType, String[]> e : ((Set<Map.Entry<RecognizedNumber.SEType, String[]>>)typeFindersDict.entrySet()))
        {
            // Each phrase gets its own finder, and scoreTypes keeps the best score among them.
            RecognitionTextFinder[] finders = new RecognitionTextFinder[e.getValue().length];
            for (int i = 0; i < e.getValue().length; i++)
            {
                finders[i] = RecognitionTextFinder.forWords(e.getValue()[i], 1);
            }
            typeFinders.put(e.getKey(), finders);
        }

    }

    /**
     * The order of addition defines page order. sortNumbers ranks numbers by their lattice's index
     * here, and resolveNeighbourLines steps to the previous or next lattice when a line lies at a
     * lattice edge.
     */
    List<Lattice> lattices = new ArrayList<>();
    /**
     * Shared work list of all candidates; every step after extraction removes, adds or retypes
     * entries in place.
     */
    List<RecognizedNumber> numbers = new ArrayList<>();

    /**
     * Must be called for every lattice before extractNumbers, since extraction only walks lattices
     * already in the list.
     */
    final void addLattice(Lattice lattice) {
        lattices.add(lattice);
        lattice.logAllRecognitionResults();
    }

    /**
     * Leaves its results in numbers: exactType, typeScores, valueConfirmed and the mult1/mult2
     * links. It returns early, with no sum balancing, when many plain amounts follow the chosen
     * total.
     */
    final void extractNumbers()
    {
        Pattern[] vPatterns = valuePatterns;

        // Reads the preference file through the application-wide context, so BraroRexApp.mContext
        // must be set before this runs; the flag defaults to false.
        SharedPreferences preferences = BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
        boolean searchForIntegerSums = preferences.getBoolean("pref_key_search_for_integer_sum_values", false);
        if (searchForIntegerSums) {
            // The integer patterns go after the decimal ones, so whole numbers of four or more
            // digits are also collected as amounts.
            vPatterns = new Pattern[valuePatterns.length + integerPatterns.length];
            int index = 0;
            for (Pattern pattern : valuePatterns) {
                vPatterns[index] = pattern;
                index++;
            }
            for (Pattern pattern : integerPatterns) {
                vPatterns[index] = pattern;
                index++;
            }
        }
        final Pattern[] patterns = vPatterns;

        Set<RecognizedNumber> foundNumbers = new HashSet<>();

        for (Lattice lattice : lattices)
        {
            // One text line is built per lattice row with exactly one character per column from
            // minJ to maxJ. Character k of the line therefore sits at column minJ + k, and the
            // positions computed below rely on this.
            for (int i = lattice.minI; i <= lattice.maxI; i++)
            {
                String line = "";

                for (int j = lattice.minJ; j <= lattice.maxJ; j++)
                {
                    Lattice.LatticeCell cell = lattice.getLatticeCell(i, j);
                    // A missing cell becomes a space, which keeps the columns aligned and gives
                    // word boundaries and space-grouped patterns a gap to see.
                    if ((cell == null) || (cell.getRecognizedSymbol() == null))
                    {
                        line = line + " ";
                        continue;
                    }

                    char newSymbol = 0;
                    // Choices are examined in order and the first that yields a character wins.
                    // For example, choices 'О' then '8' give '0', because the letter comes first
                    // and is mapped.
                    for (int k = 0; k < cell.getRecognizedSymbol().mChoices.size(); k++) {
                        RecognizedSymbol.SymbolChoice choice = cell.getRecognizedSymbol().mChoices.get(k);
                        if (Character.isDigit(choice.mSymbolChoice))
                        {
                            newSymbol = choice.mSymbolChoice;
                        }
                        else switch (choice.mSymbolChoice)
                        {
                            // Latin and Cyrillic O letters are read as zero, and Cyrillic з as
                            // three, since the patterns only match digits.
                            case 'o':
                            case 'O':
                            case 'о':
                            case 'О':
                            {
                                newSymbol = '0';
                                break;
                            }
                            case 'з':
                            case 'З':
                            {
                                newSymbol = '3';
                                break;
                            }
                            // Separators and the '=' or '≡' prefixes are kept as they are, so the
                            // patterns can see them.
                            case '.':
                            case ',':
                            case '\'':
                            case '=':
                            case '≡':
                            {
                                newSymbol = choice.mSymbolChoice;
                                break;
                            }
                            // A '*' or '-' is replaced by any digit, ',' or '.' among the later
                            // choices. The inner loop does not stop early, so the last such choice
                            // wins: '-', '5', ',' gives ','. With no such later choice the sign
                            // itself is kept.
                            case '*':
                            case '-': //признаки скидки
                            {
                                for (int t = k+1; t < cell.getRecognizedSymbol().mChoices.size(); t++) {
                                    RecognizedSymbol.SymbolChoice choice2 = cell.getRecognizedSymbol().mChoices.get(t);
                                    if (Character.isDigit(choice2.mSymbolChoice))
                                    {
                                        newSymbol = choice2.mSymbolChoice;
                                    }
                                    switch (choice2.mSymbolChoice)
                                    {
                                        case ',':
                                        case '.':
                                        {
                                            newSymbol = choice2.mSymbolChoice;
                                            break;
                                        }
                                    }
                                }
                                if (newSymbol == 0)
                                {
                                    newSymbol = choice.mSymbolChoice;
                                }
                                break;
                            }
                        }
                        if (newSymbol != 0)
                        {
                            break;
                        }
                    }

                    // When no choice qualifies, the cell's own best symbol is used, so letters
                    // still fill their column.
                    if (newSymbol == 0)
                    {
                        newSymbol = cell.getRecognizedSymbol().getSymbol();
                    }

                    line = line + newSymbol;

                }
                // The set is reused for each line and only gathers this line's matches before they
                // join numbers.
                foundNumbers.clear();

                for (Pattern pattern: patterns)
                {
                    Matcher m = pattern.matcher(line);
                    int pos = 0;
                    while (pos < line.length())
                    {
                        // Each pattern scans the whole line on its own, so overlapping matches
                        // from different patterns each produce a number.
                        if (!m.find(pos))
                        {
                            break;
                        }
                        String matchedString;
                        // For two-group patterns, group 1 loses its grouping characters and is
                        // joined to group 2 by decDelimiter, so "1'234" and "50" give "1234.50".
                        // The next search starts at the fraction digits, so a number beginning
                        // there can still be matched.
                        if (m.groupCount() == 2)
                        {
                            matchedString = m.group(1).replaceAll(" ","")
                                    .replaceAll("\\.", "")
                                    .replaceAll(",", "")
                                    .replaceAll("\'", "")
                                    .replaceAll("\"", "") + decDelimiter + m.group(2);
                            pos = m.start(2);
                        }
                        else {
                            // For one-group integer patterns, spaces are dropped and the next
                            // search starts after the digits.
                            matchedString = m.group(1).replaceAll(" ","");
                            pos = m.end(1);
                        }

                        // The start is group 1's column, which excludes a sign prefix or the
                        // leading whitespace; the end is the inclusive column of the last matched
                        // character. For whitespace at index 3 followed by ",50", the start column
                        // is minJ + 4 and the end is minJ + 6.
                        foundNumbers.add(new RecognizedNumber(matchedString, lattice, i,
                                lattice.minJ + m.start(1),
                                lattice.minJ + m.end() - 1, 0));
                    }

                }

                for (RecognizedNumber foundNumber : foundNumbers)
                {
                    numbers.add(foundNumber);
                }

                // Sorting after each line keeps numbers ordered by lattice, line, end column and
                // length.
                sortNumbers();


            }
        }

        // Relies on the sorted order: the last number of each lattice line has the greatest end
        // column, so it is flagged as that line's rightmost.
        for (int i = 0; i < numbers.size(); i ++)
        {
            RecognizedNumber rn = numbers.get(i);
            RecognizedNumber nextNumber = (i < numbers.size() - 1)?numbers.get(i + 1):null;
            if ((nextNumber == null) ||
                    (!nextNumber.ltr.equals(rn.ltr)) ||
                    (nextNumber.ltLineIndex != rn.ltLineIndex))
            {
                rn.isMostRightInLine = true;
            }
        }
        // Numbers that overlap texts found by DateRecognizer's finders are dropped before the band
        // is fitted.
        filterByFoundText();

        // In each lattice, numbers above the fitted band's first number are removed, so only the
        // band's rows and those below it remain for that lattice.
        for (Lattice lattice : lattices)
        {
            NumberBaseline baseLine = fitCostBand(lattice);
            if (baseLine != null)
            {
                removeAboveBand(lattice, baseLine);
            }
        }

        // Multiplication links run before keyword scoring, so numbers confirmed as price times
        // amount already carry the POSITION_COST, POSITION_PRICE or POSITION_AMOUNT types.
        resolveNeighbourLines();

        scoreNumbers();

        String s = "";
        for (RecognizedNumber rn : numbers)
        {
            String descr = "";
            for (RecognizedNumber.SEType st : RecognizedNumber.SEType.values())
            {
                if (rn.typeScores[st.ordinal()] != 0)
                {
                    descr += String.format("%s: %.2f; ", st.name(), rn.typeScores[st.ordinal()]);
                }
            }
            String v = String.format("[%s], %s\n", rn.strValue, descr);
            s += v;

            String recognitionInfo = "";

            for (int j = rn.startPosOnLine; j <= rn.endPosOnLine; j++) {
                Lattice.LatticeCell lc = rn.ltr.get().getLatticeCell(rn.ltLineIndex, j);
                if (lc != null)
                {
                    RecognizedSymbol rs = lc.getRecognizedSymbol();
                    if ((rs != null) && (rs.getConfidence() != 0))
                    {
                        String symbolData = String.format("[%c:", rs.getSymbol());
                        for (RecognizedSymbol.SymbolChoice sc : rs.mChoices)
                        {
                            symbolData += String.format(" %c=%.2f,",sc.mSymbolChoice, sc.mConfidence);
                        }
                        symbolData = symbolData + "] ";
                        recognitionInfo += symbolData;
                    }
                }
            }
        }

        // Only the rightmost number of each line, and only when it is not marked off the band,
        // takes part in total and position selection.
        List<RecognizedNumber> costBandNumbers = new ArrayList<>();
        for (RecognizedNumber number : numbers)
        {
            if (number.isMostRightInLine && (number.positionOnCostBand != -1)) {
                costBandNumbers.add(number);
            }
        }

        int totalIndexForLargeText = -1; //индекс числа, похожего на итог, в строке крупного текста
        int totalIndex = -1;
        // A total-like score has to beat the discount score. The loop keeps the lowest qualifying
        // candidate overall and the lowest one on a large-text line. For example, qualifying
        // entries at 2 (large line) and 5 give totalIndex 5, which is later replaced by 2.
        for (int i = 0; i < costBandNumbers.size(); i++)
        {
            RecognizedNumber rni = costBandNumbers.get(i);
            if ((rni.exactType == null) &&
                    ((rni.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] > rni.typeScores[RecognizedNumber.SEType.TOTAL_DISCOUNT.ordinal()]) ||
                            (rni.typeScores[RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED.ordinal()]  > rni.typeScores[RecognizedNumber.SEType.TOTAL_DISCOUNT.ordinal()])))
            {
                if (rni.ltr.get().getLineDescription(rni.ltLineIndex).isLarge)
                {
                    totalIndexForLargeText = i;
                    totalIndex = i;
                }
                else
                {
                    totalIndex = i; //выбираем самое нижнее из ненаибольших
                }
            }
        }

        // A candidate from a large-text line takes precedence over any lower candidate.
        if (totalIndexForLargeText >= 0)
        {
            totalIndex = totalIndexForLargeText;
        }

        //числа после итога выносим из полосы стоимостей
        List<RecognizedNumber> numbersForCostBandAfterTotal = new ArrayList<>();
        // Entries below the total are moved out, in reverse order, and are not balanced with the
        // position costs.
        if ((totalIndex >= 0) && (totalIndex < costBandNumbers.size() - 1)) {
            for (int i = costBandNumbers.size() - 1; i > totalIndex; i--) {
                numbersForCostBandAfterTotal.add(costBandNumbers.get(i));
                costBandNumbers.remove(i);
            }
        }

        // With no large-text total, the entries below the total are checked. Those with a positive
        // payment, change, discount or tax score, or off the band, are counted out; more than
        // three left over triggers direct typing. For example, six entries of which two have a
        // card-payment score leave four, so the method types each line directly and returns.
        if ((totalIndexForLargeText == -1) && ! numbersForCostBandAfterTotal.isEmpty()) {
            RecognizedNumber.SEType[] additionalTypesTotalCheck = new RecognizedNumber.SEType[]
                    {
                            RecognizedNumber.SEType.CARD_PAYMENT,
                            RecognizedNumber.SEType.CASH_PAYMENT,
                            RecognizedNumber.SEType.CHANGE,
                            RecognizedNumber.SEType.POSITION_DISCOUNT,
                            RecognizedNumber.SEType.POSITION_TAX,
                            RecognizedNumber.SEType.TOTAL_DISCOUNT,
                            RecognizedNumber.SEType.TOTAL_TAX
                    };
            int nOtherTypes = 0; //чтоб понять, что выбросили лишнего
            for (RecognizedNumber rni : numbersForCostBandAfterTotal)
            {
                boolean hasDefiniteType = false;
                for (RecognizedNumber.SEType t : additionalTypesTotalCheck)
                {
                    if (rni.typeScores[t.ordinal()] > 0.0) {
                        hasDefiniteType = true;
                        break;
                    }
                }
                if (hasDefiniteType || (rni.positionOnCostBand == -1))
                {
                    nOtherTypes ++;
                }
            }
            if (numbersForCostBandAfterTotal.size() - nOtherTypes > 3)
            {
                // Every rightmost untyped number gets the first type, in additionalTypesTotalCheck
                // order, that has a positive score. Otherwise it gets POSITION_COST_DISCOUNTED,
                // POSITION_DISCOUNT or POSITION_COST, checked in that order. No sum check follows.
                for (RecognizedNumber rn : numbers)
                {
                    if (rn.isMostRightInLine && (rn.exactType == null))
                    {
                        boolean typeFound = false;
                        for (RecognizedNumber.SEType t : additionalTypesTotalCheck)
                        {
                            if (rn.typeScores[t.ordinal()] > 0.0f) {
                                typeFound = true;
                                rn.exactType = t;
                                break;
                            }
                        }

                        if (! typeFound)
                        {
                            if (rn.typeScores[RecognizedNumber.SEType.POSITION_COST_DISCOUNTED.ordinal()] > 0.0f)
                            {
                                rn.exactType = RecognizedNumber.SEType.POSITION_COST_DISCOUNTED;
                            }
                            else
                            if (rn.typeScores[RecognizedNumber.SEType.POSITION_DISCOUNT.ordinal()] > 0.0f)
                            {
                                rn.exactType = RecognizedNumber.SEType.POSITION_DISCOUNT;
                            }
                            else
                            {
                                rn.exactType = RecognizedNumber.SEType.POSITION_COST;
                            }
                        }

                    }
                }
                return;
            }

        }

        // An earlier total-like entry with exactly the same normalized value replaces the chosen
        // one, and every entry after it through the chosen one is removed. For example, equal
        // values at 1 and 4 remove 4, 3 and 2 and set totalIndex to 1.
        if (totalIndex > 0)
        { //если есть числа, которые похожи на итоговые, сравним их со всем, что выше, и удалим все, что идет после него,
            //если найдется точное совпадение.
            for (int i=0; i < totalIndex; i++)
            {
                RecognizedNumber rni = costBandNumbers.get(i);
                if ((rni.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] > 0) ||
                        (rni.typeScores[RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED.ordinal()] > 0))
                {
                    if (rni.getNormalizedValue() == costBandNumbers.get(totalIndex).getNormalizedValue())
                    {
                        for (int j = totalIndex; j > i; j--) {
                            costBandNumbers.remove(j);
                        }
                        totalIndex = i;
                        break;
                    }
                }
            }
        }

        // total is read before its removal, so it stays referenced after it leaves
        // costBandNumbers.
        RecognizedNumber total = (totalIndex >= 0)?costBandNumbers.get(totalIndex):null;

        if (totalIndex >= 0) {
            costBandNumbers.remove(totalIndex);
            total.exactType = RecognizedNumber.SEType.TOTAL_COST;
        }

        //снизу убираем оплату картой, наличными, сдачу и налог
        boolean totalIsDefinite = false;

        // Working upward from the bottom, entries whose card, cash, change or total-tax score
        // reaches 1 are dropped. The first entry that does not qualify stops the scan, so such
        // lines above an ordinary entry stay.
        if (! costBandNumbers.isEmpty())
        {
            for (int i = costBandNumbers.size() - 1; i >= 0; i--)
            {
                RecognizedNumber rni = costBandNumbers.get(i);
                totalIsDefinite = ((rni.typeScores[RecognizedNumber.SEType.CARD_PAYMENT.ordinal()] >= 1) ||
                        (rni.typeScores[RecognizedNumber.SEType.CASH_PAYMENT.ordinal()] >= 1) ||
                        (rni.typeScores[RecognizedNumber.SEType.CHANGE.ordinal()] >= 1) ||
                        (rni.typeScores[RecognizedNumber.SEType.TOTAL_TAX.ordinal()] >= 1));

                if (totalIsDefinite)
                {
                    costBandNumbers.remove(i);
                }
                else
                {
                    break;
                }

            }
        }

        // With nothing left to balance, every score is wiped. The total then gets TOTAL_COST score
        // 1 only when it came from a large-text line, or when it exists and nothing followed it; a
        // large-text index implies total is set.
        if (costBandNumbers.isEmpty())
        {
            clearTypeScores();
            if (totalIndexForLargeText != -1 || total != null && numbersForCostBandAfterTotal.isEmpty()) {
                total.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] = 1.0f;
                s += String.format("\nИТОГ=%s", total.strValue);
            }
        }

        //Могло найтись два числа - одно - сумма, второе - сумма со скидкой
        //проверим это здесь.

        RecognizedNumber totalDiscounted = null;
        // Looks among the entries left above the total for a larger total-like value with at least
        // as many characters; the running maximum keeps the largest. For example, a total of 900
        // with candidates 1000 then 950 picks 1000.
        if (total != null) {
            long totalValue = total.getNormalizedValue();
            for (RecognizedNumber rnSd : costBandNumbers) {
                if ((rnSd.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] > 0) ||
                        (rnSd.typeScores[RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED.ordinal()] > 0)) {
                    if ((rnSd.getNormalizedValue() > totalValue) &&
                            (rnSd.strValue.length() >= total.strValue.length())) {
                        totalValue = rnSd.getNormalizedValue();
                        totalDiscounted = rnSd;
                    }
                }
            }
            // The larger sum gets TOTAL_COST and the earlier total becomes TOTAL_COST_DISCOUNTED.
            // From here on totalDiscounted holds the undiscounted sum.
            if (totalDiscounted != null) {
                //удалим все, что ниже

                for (int i = costBandNumbers.size() - 1; i >= 0; i--)
                {
                    // Removal runs from the bottom and stops right after the larger sum itself is
                    // removed, leaving only the entries above it.
                    if (costBandNumbers.get(i) == totalDiscounted)
                    {
                        costBandNumbers.remove(i);
                        break;
                    }
                    costBandNumbers.remove(i);
                }
                totalDiscounted.exactType = RecognizedNumber.SEType.TOTAL_COST;
                total.exactType = RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED;
            }
        }

        //считаем подитоги и итоги
        int nTotalFound = 0;
        int nSubTotalFound = 0;
        // An entry with a subtotal score is counted only as a subtotal, never also as a total.
        for (RecognizedNumber rnSd : costBandNumbers) {

            if (rnSd.typeScores[RecognizedNumber.SEType.SUBTOTAL_COST.ordinal()] > 0)
            {
                nSubTotalFound++;
            }
            else if ((rnSd.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] > 0) ||
                    (rnSd.typeScores[RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED.ordinal()] > 0))
            {
                nTotalFound ++;
            }
        }

        // When subtotals and totals are mixed, non-subtotal entries lose their TOTAL_COST score;
        // their TOTAL_COST_DISCOUNTED scores stay.
        if ((nTotalFound > 0) && (nSubTotalFound > 0))
        {
            for (int i = costBandNumbers.size() - 1; i >= 0; i--) {
                RecognizedNumber rn = costBandNumbers.get(i);
                if ((rn.typeScores[RecognizedNumber.SEType.SUBTOTAL_COST.ordinal()] == 0) &&
                        ((rn.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] > 0) ||
                        (rn.typeScores[RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED.ordinal()] > 0)))
                {
                    rn.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] = 0;
                }
            }
        }

        // The band is split at each subtotal. Subtotals are treated as running sums, so each
        // section must add up to its subtotal minus the previous one. For example, subtotals 300
        // and 700 give targets 300 and 400, and the tail after 700 must reach the total minus 700.
        if (nSubTotalFound > 0) {

            int newPartStartIndex = 0;
            long totalProcessed = 0;
            boolean hasNextSubtotal = true;

            // When the last subtotal is also the last band entry, newPartStartIndex reaches the
            // list size and the loop ends without balancing a tail section.
            while (hasNextSubtotal && (newPartStartIndex < costBandNumbers.size())) {
                int iSubTotalFound = -1;
                for (int i = newPartStartIndex; i < costBandNumbers.size(); i++) {
                    RecognizedNumber rnSbt = costBandNumbers.get(i);
                    if (rnSbt.typeScores[RecognizedNumber.SEType.SUBTOTAL_COST.ordinal()] > 0) {
                        iSubTotalFound = i;
                        rnSbt.exactType = RecognizedNumber.SEType.SUBTOTAL_COST;
                        break;
                    }
                }

                hasNextSubtotal = iSubTotalFound >= 0;

                List<RecognizedNumber> numbersForCurrentPart = new ArrayList<>();

                if (hasNextSubtotal) {
                    for (int i = newPartStartIndex; i < iSubTotalFound; i++) {
                        numbersForCurrentPart.add(costBandNumbers.get(i));
                    }


                    // The subtotal is marked confirmed only when its own section balances.
                    if (assignPositionTypes(numbersForCurrentPart, costBandNumbers.get(iSubTotalFound).getNormalizedValue() - totalProcessed)) {
                        costBandNumbers.get(iSubTotalFound).valueConfirmed = true;
                    }

                    totalProcessed = costBandNumbers.get(iSubTotalFound).getNormalizedValue();
                    newPartStartIndex = iSubTotalFound + 1;
                }
                else
                {
                    for (int i = newPartStartIndex; i < costBandNumbers.size(); i++) {
                        numbersForCurrentPart.add(costBandNumbers.get(i));
                    }

                    // With no total the target is null, so the tail entries only become
                    // POSITION_COST and false comes back, which keeps total from being touched.
                    if (assignPositionTypes(numbersForCurrentPart, (total != null)?total.getNormalizedValue()-totalProcessed:null))
                    {
                        total.valueConfirmed = true;
                    }

                }
            }
        }
        else
        if (totalDiscounted != null)
        {
            // With no discount-scored entry, positions are balanced against the larger sum only.
            // Otherwise the smaller sum is tried first and then the larger one.
            boolean allPlainCosts = true;
            for (RecognizedNumber rn : costBandNumbers) {
                if (rn.typeScores[RecognizedNumber.SEType.POSITION_DISCOUNT.ordinal()] > 0)
                {
                    allPlainCosts = false;
                    break;
                }
            }
            if (allPlainCosts)
            {
                if (assignPositionTypes(costBandNumbers, totalDiscounted.getNormalizedValue()))
                {
                    totalDiscounted.valueConfirmed = true;
                }
            }
            else
            {
                boolean success = assignPositionTypes(costBandNumbers, total.getNormalizedValue());
                if (success)
                {
                    total.valueConfirmed = true;
                    return;
                }
                success = assignPositionTypes(costBandNumbers, totalDiscounted.getNormalizedValue());
                if (success)
                {
                    totalDiscounted.valueConfirmed = true;
                }

            }
        }
        else
        if (total != null) {
            if (assignPositionTypes(costBandNumbers, total.getNormalizedValue())) {
                total.valueConfirmed = true;
            }
        }
        else
        {
            // Without any total, all untyped band entries become POSITION_COST and none is
            // confirmed.
            assignPositionTypes(costBandNumbers, null);
        }
    }

    /**
     * Walks numbers from the end, so removals never shift entries still to be visited. The
     * found-text list is rebuilt only when the lattice or line changes, and the sorted order keeps
     * each line's numbers together.
     */
    private void filterByFoundText()
    {
        int currentLine = 0;
        Lattice currentLattice = null;
        List<RecognitionTextFinder.FoundText> foundTexts = null;
        for (int i= numbers.size() - 1; i>=0; i--)
        {
            RecognizedNumber number = numbers.get(i);
            if ((foundTexts == null) ||
                    (currentLattice != number.ltr.get()) ||
                    (currentLine != number.ltLineIndex)) {
                //тексты, найденные во всей строке; числа внутри них отбрасываем

                foundTexts = new ArrayList<>();

                currentLine = number.ltLineIndex;
                currentLattice = number.ltr.get();

                // The whole line is searched, so a text anywhere on it removes every number it
                // overlaps.
                RecognizedSymbol[] symbols = number.ltr.get().getLineSymbols(number.ltLineIndex, number.ltr.get().maxJ + 1, false);

                for (RecognitionTextFinder tf : DateRecognizer.finders)
                {
                    foundTexts.addAll(tf.findInLine(number.ltLineIndex, symbols, number.ltr.get().minJ));
                }
            }

            for (RecognitionTextFinder.FoundText text : foundTexts)
            {
                // This is the inclusive overlap length. A text over columns 5 to 14 and a number
                // over 12 to 16 share 3 columns, so the number is removed; a result of zero or
                // less means they are disjoint.
                int commonPart = Math.min(text.ltEndPosOnLine, number.endPosOnLine) -
                        Math.max(text.ltStartPosOnLine, number.startPosOnLine) + 1;

                if (commonPart > 0)
                {
                    numbers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Tries to explain each rightmost band number as price times amount. It searches first the
     * number's own line to the left, then the line above, then the line below, and records each
     * line that supplied factors in linesWithMultNumbers.
     */
    private void resolveNeighbourLines()
    {
        List<Pair<Lattice, Integer>> linesWithMultNumbers = new ArrayList<>();
        for (RecognizedNumber number : numbers) {
            // Zero values are skipped, because a product search against 0 would accept any zero
            // factor.
            if (number.isMostRightInLine && (number.positionOnCostBand != -1) && (number.getNormalizedValue() != 0))
            {
                // The cut-off sits before the number's start, so the number's own digits are kept
                // out of the factor search on its line.
                RecognizedSymbol[] symbols = number.ltr.get().getLineSymbols(number.ltLineIndex, number.startPosOnLine - 1, false);
                boolean linked = (!linesWithMultNumbers.contains(new Pair(number.ltr.get(), number.ltLineIndex))) &&
                        linkMultiplication(number, symbols, false, number.ltr.get(), number.ltLineIndex);
                if (linked)
                {
                    linesWithMultNumbers.add(new Pair(number.ltr.get(), number.ltLineIndex));
                    continue;
                }

                    Lattice lineLattice;
                    // The line above is in the same lattice unless the number sits on its
                    // lattice's first row. In that case the last row of the previous lattice in
                    // lattices order is used; the first lattice has no previous one.
                    if (number.ltLineIndex - 1 >= number.ltr.get().minI)
                    {
                        lineLattice = number.ltr.get();
                    }
                    else
                    {
                        if (lattices.indexOf(number.ltr.get()) > 0)
                        {
                            lineLattice = lattices.get(lattices.indexOf(number.ltr.get()) - 1);
                        }
                        else
                        {
                            lineLattice = null;
                        }
                    }

                    if (lineLattice != null) {
                        int prevLine = (lineLattice == number.ltr.get()) ? number.ltLineIndex - 1 : lineLattice.maxI;
                        RecognizedSymbol[] prevLineSymbols = lineLattice.getLineSymbols(prevLine, lineLattice.maxJ + 1, false);
                        if (!linesWithMultNumbers.contains(new Pair(lineLattice, prevLine))) {
                            if (linkMultiplication(number, prevLineSymbols, true, lineLattice, prevLine)) {
                                linesWithMultNumbers.add(new Pair(lineLattice, prevLine));
                                continue;
                            }
                        }
                    }


                    // Mirrors the line-above lookup: past the last row, the first row of the next
                    // lattice is used, if there is one.
                    if (number.ltLineIndex + 1 <= number.ltr.get().maxI)
                    {
                        lineLattice = number.ltr.get();
                    }
                    else
                    {
                        if (lattices.indexOf(number.ltr.get()) < lattices.size() - 1)
                        {
                            lineLattice = lattices.get(lattices.indexOf(number.ltr.get()) + 1);
                        }
                        else
                        {
                            lineLattice = null;
                        }
                    }


                    if (lineLattice != null)
                    {
                        int nextLine = (lineLattice == number.ltr.get())?number.ltLineIndex + 1:lineLattice.minI;
                        RecognizedSymbol[] nextLineSymbols = lineLattice.getLineSymbols(nextLine, lineLattice.maxJ + 1, false);

                        if (linkMultiplication(number, nextLineSymbols, true, lineLattice, nextLine))
                        {
                            linesWithMultNumbers.add(new Pair(lineLattice, nextLine));
                        }
                    }
            }
        }

        // Untyped numbers on the lines that supplied factors are dropped. The product number
        // itself survives, because linkMultiplication gave it POSITION_COST.
        for (int i = numbers.size() - 1; i >= 0; i--)
        {
            RecognizedNumber number = numbers.get(i);
            if ((number.exactType == null) && (linesWithMultNumbers.contains(new Pair(number.ltr.get(), number.ltLineIndex))))
            {
                numbers.remove(i);
            }
        }

        // Factors are appended as numbers of their own. Appending at the end does not disturb the
        // backward index, and the final sort puts them in place.
        for (int i = numbers.size() - 1; i >= 0; i--)
        {
            RecognizedNumber number = numbers.get(i);

            if (number.mult1 != null)
            {
                numbers.add(number.mult1);
                numbers.add(number.mult2);
            }
        }

        sortNumbers();
    }

    /**
     * Searches the symbols for two numbers, the second starting at least one character after the
     * first ends, whose product equals the number within 0.01. The second factor may also be read
     * without its last character. On success the number becomes a confirmed POSITION_COST, with
     * mult1 as POSITION_PRICE and mult2 as POSITION_AMOUNT.
     */
    private static boolean linkMultiplication(RecognizedNumber number,
                                              RecognizedSymbol[] symbols,
                                              boolean nearLine, Lattice lattice, int latticeLine)
    {
        // The code treats the normalized value as hundredths, so 15000 becomes 150.0.
        float val = number.getNormalizedValue() / 100.0f; //две цифры всегда приклеиваем, так что 2 цифры после точки всегда

        RecognizedNumber mult1 = null;
        RecognizedNumber mult2 = null;

        for (int i = 0; i < finders.length; i++)
        {
            // Each finder renders the symbols to its own string. The first factor can come from
            // any finder's patterns and the second from any finder's patterns, so every pattern
            // pair is tried.
            String lineString = finders[i].symbolsToString(symbols, true);
            for (Pattern p : finders[i].patterns)
            {
                Matcher mf = p.matcher(lineString);
                int pos = 0;
                while (pos < lineString.length())
                {
                    if (!mf.find(pos))
                    {
                        break;
                    }

                    float iV = parseMatchValue(mf, false);
                    for (int fi=0; fi<finders.length; fi++)
                    {
                        String lineString2 = finders[fi].symbolsToString(symbols, true);
                        for (Pattern p2 : finders[fi].patterns)
                        {
                            Matcher mf2 = p2.matcher(lineString2);

                            // The second search starts one character past the end of the first
                            // match, so the two factors can neither touch nor overlap.
                            int pos2 = mf.end() + 1;

                            while (pos2 < lineString2.length())
                            {
                                if (mf2.find(pos2)) {

                                    float v = parseMatchValue(mf2, false);

                                    boolean obtains = false;
                                    boolean tryWithoutLastDigit = false;
                                    // For a target of 150.00, factors "3" and "50,00" give 3 ×
                                    // 50.0 = 150. Factors "2" and "754" give 1508 and fail, so the
                                    // second is reread as "75"; 2 × 75 = 150 matches and
                                    // tryWithoutLastDigit is set.
                                    if (Math.abs(iV * v - val) < 0.01f)
                                    {
                                        obtains = true;
                                    }
                                    else
                                    {
                                        v = parseMatchValue(mf2, true);

                                        if (Math.abs(iV * v - val) < 0.01f)
                                        {
                                            obtains = true;
                                            tryWithoutLastDigit = true;
                                        }
                                    }
                                    if (obtains) {
                                        //на соседней строке множитель 1 не принимаем
                                        boolean add = (! nearLine) || ((iV != 1.0f) && (v != 1.0f));
                                        if (add) {
                                            // A pair found later in the scan overwrites an earlier
                                            // one, so the last matching pair is kept.
                                            mult1 = numberFromMatch(lattice, latticeLine, mf, false);
                                            mult1.exactType = RecognizedNumber.SEType.POSITION_PRICE;
                                            mult2 = numberFromMatch(lattice, latticeLine, mf2, tryWithoutLastDigit);
                                            mult2.exactType = RecognizedNumber.SEType.POSITION_AMOUNT;
                                        }
                                    }
                                    pos2 = mf2.start() + 1;
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                    }
                    // Searching resumes one character after each match start, so overlapping digit
                    // runs such as "12" and then "2" are both tried.
                    pos = mf.start() + 1;
                }
            }
        }
        if ((mult1 != null) && (mult2 != null))
        {
            number.mult1 = mult1;
            number.mult2 = mult2;
            number.valueConfirmed = true;
            number.exactType = RecognizedNumber.SEType.POSITION_COST;
            return true;
        }
        return false;
    }

    /**
     * Builds a confirmed number from a factor match, turning a string index into a column by
     * adding lattice.minJ. With removeLastDigit, both the value and the end column drop their last
     * character, matching the reread in linkMultiplication.
     */
    private static RecognizedNumber numberFromMatch(Lattice lattice, int latticeLine, Matcher m, boolean removeLastDigit)
    {
        String s;

        // Among the finders' patterns, groupCount is 0 only for digitsPattern and
        // spaceThousandsGroupPattern, whose whole match is the value.
        if (m.groupCount() == 0)
        {
            s = m.group().replace(" ","");
        }
        else
        {
            s = m.group(1).replaceAll("\\.", "")
                    .replaceAll(",", "")
                    .replaceAll("\'", "")
                    .replaceAll("\"", "")
                    .replaceAll(" ", "") + decDelimiter + m.group(2);
        }

        RecognizedNumber res;

        if (!removeLastDigit) {
            res = new RecognizedNumber(s, lattice, latticeLine,
                    m.start() + lattice.minJ,
                    m.end() - 1 + lattice.minJ, 0);
        }
        else
        {
            //последняя цифра отброшена, число заканчивается на символ раньше
            s = s.substring(0, s.length() - 1);
            res = new RecognizedNumber(s, lattice, latticeLine,
                    m.start() + lattice.minJ,
                    m.end() - 2 + lattice.minJ, 0);
        }
        // value is parsed from the same text that was handed to the constructor.
        res.value = Float.parseFloat(s);
        res.valueConfirmed = true;

        return res;
    }

    /**
     * Uses the same text conversion as numberFromMatch. With removeLast, the last character is cut
     * before parsing, and if the shorter text fails to parse, the full value is returned instead.
     */
    private static float parseMatchValue(Matcher m, boolean removeLast)
    {
        String sv;
        if (m.groupCount() == 0) {
            sv = m.group().replace(" ", "");
        }
        else {
            sv = m.group(1).replaceAll(",", "")
                    .replaceAll("\'", "")
                    .replaceAll("\"", "")
                    .replaceAll(" ", "")
                    .replaceAll("\\.", "") + decDelimiter + m.group(2);
        }

        if (removeLast && (sv.length() > 1)) {
            try {
                return Float.parseFloat(sv.substring(0, sv.length() - 1));
            }
            catch (Exception ex)
            {
            }
        }

        return Float.parseFloat(sv);
    }

    /**
     * Removes, from the end, every number of this lattice that lies on a row above the baseline's
     * first number.
     */
    private void removeAboveBand(Lattice lattice, NumberBaseline baseLine)
    {
        for (int i = numbers.size() - 1; i >= 0; i--)
        {
            RecognizedNumber number = numbers.get(i);
            if ((number.ltr.get() == lattice) &&
                    (number.ltLineIndex < baseLine.numbers.get(0).ltLineIndex))
            {
                numbers.remove(i);
            }
        }
    }

    /**
     * The candidates are the rightmost numbers of this lattice's lines. The best baseline through
     * a pair of them is returned, or null when there are no candidates or no pair is acceptable.
     */
    private NumberBaseline fitCostBand(Lattice lattice)
    {
        NumberBaseline baseLine = null;
        List<RecognizedNumber> costBandCandidates = new ArrayList<>();
        //кандидаты - самые правые числа в строках решётки

        for (int i = 0; i < numbers.size(); i++)
        {
            RecognizedNumber number = numbers.get(i);
            if ((number.ltr.get() == lattice) && number.isMostRightInLine)
            {
                costBandCandidates.add(number);
            }
        }

        if (!costBandCandidates.isEmpty())
        {
            // A single candidate becomes a one-point baseline, and positionOnCostBand is not set
            // in that case.
            if (costBandCandidates.size() == 1)
            {
                baseLine = new NumberBaseline(costBandCandidates.get(0), null);
            }
            else {
                //Подойдет, если наклон будет меньше .25
                int bestFitCount = 0;
                for (int ri = 0; ri < costBandCandidates.size() - 1; ri++) {
                    for (int ri2 = ri + 1; ri2 < costBandCandidates.size(); ri2++) {
                        NumberBaseline base = new NumberBaseline(costBandCandidates.get(ri), costBandCandidates.get(ri2));

                        // Only pairs whose slope has a magnitude under 0.25 are tried. Candidates
                        // strictly between the pair in list order are then tested: those on the
                        // line join the fit, inserted before the last point and refitted; side -1
                        // is ignored; side 1 rejects the pair.
                        boolean fitWell = Math.abs(base.slope) < 0.25f;

                        int fitCount = 0;
                        boolean tooBad = false;
                        if (fitWell) {
                            for (int ri3 = ri + 1; ri3 < ri2; ri3++) {
                                if ((ri3 == ri) || (ri3 == ri2)) {
                                    continue;
                                }
                                int relPosition = base.sideOf(costBandCandidates.get(ri3));
                                switch (relPosition) {
                                    case 0: {
                                        fitCount++;
                                        RecognizedNumber extr = costBandCandidates.get(ri3);
                                        base.numbers.add(base.numbers.size() - 1, extr);
                                        base.fit();
                                        break;
                                    }
                                    case -1: {
                                        break;
                                    }
                                    case 1: {
                                        tooBad = true;
                                        break;
                                    }
                                }
                                if (tooBad) {
                                    break;
                                }
                            }
                            if (!tooBad) {
                                // A pair replaces the current best only with strictly more fitted
                                // points, so the earliest pair wins ties, including when every
                                // pair scores 0.
                                if ((baseLine == null) || (bestFitCount < fitCount)) {
                                    bestFitCount = fitCount;
                                    baseLine = base;
                                }
                            }
                        }
                    }
                }
                //помечаем в соответствии с положением на базовой линии
                if (baseLine != null) {
                    for (RecognizedNumber number : numbers) {
                        if (number.ltr.get() == lattice) {
                            // Every number of this lattice, not only the rightmost ones, is marked
                            // 1 when on the line and -1 when off it.
                            number.positionOnCostBand = baseLine.sideOf(number) == 0 ? 1 : -1;
                        }
                    }
                }
            }
        }

        return baseLine;
    }

    /**
     * Chooses which untyped entries of a section add up to its total, and types them. Off-band
     * entries are ignored, POSITION_COST entries are fixed costs, and entries with a discount
     * score become POSITION_DISCOUNT and are added to the target. Untyped entries are the
     * candidates. numbersForCost and allValuesForSolve stay in the same order, so solutions
     * indexes both.
     */
    private static boolean assignPositionTypes(List<RecognizedNumber> partNumbers, Long totalForPart)
    {
        String sNums = "";
        for (RecognizedNumber rn : partNumbers) {
            sNums += String.format("%d ", rn.getNormalizedValue());
        }

        List<RecognizedNumber> numbersForCost = new ArrayList<>();
        List<RecognizedNumber> subCurrentNumbers = new ArrayList<>();
        List<RecognizedNumber> authorityPrices = new ArrayList<>();
        long sumOfAuthorityPrices = 0;
        long sumOfDiscountedAuthorityPrices = 0;

        for (RecognizedNumber rn : partNumbers)
        {
            if (rn.positionOnCostBand == -1) continue;

            if (rn.exactType == RecognizedNumber.SEType.POSITION_COST)
            {
                authorityPrices.add(rn);
                sumOfAuthorityPrices += rn.getNormalizedValue();
            }
            else if (rn.typeScores[RecognizedNumber.SEType.POSITION_DISCOUNT.ordinal()] > 0)
            {
                subCurrentNumbers.add(rn);
                rn.exactType = RecognizedNumber.SEType.POSITION_DISCOUNT;
                sumOfDiscountedAuthorityPrices += rn.getNormalizedValue();
            }
            else if (rn.exactType == null)
            {
                numbersForCost.add(rn);
            }
        }

        if (totalForPart == null)
        {
            for (RecognizedNumber number : numbersForCost)
            {
                number.exactType = RecognizedNumber.SEType.POSITION_COST;
            }
            return false;
        }

        List<Long> allValuesForSolve = new ArrayList<>();
        for (RecognizedNumber rn : numbersForCost) {
            allValuesForSolve.add(rn.getNormalizedValue());
        }
        int[] solutions = null;
        // For example, a total of 1000, fixed costs of 300 and a discount of 50 leave a target of
        // 750 for the candidates.
        long valueForSolve = totalForPart + sumOfDiscountedAuthorityPrices
                - sumOfAuthorityPrices;

        if ((valueForSolve == 0) && (! authorityPrices.isEmpty()))
        {
            //сумма известных цен в точности равна итогу
            if (!numbersForCost.isEmpty())
            {
                // Every candidate is marked unused.
                for (RecognizedNumber rn : numbersForCost)
                {
                    rn.exactType = RecognizedNumber.SEType.NOT_USED_SUM;
                }
            }
            return true;
        }
        else
        {
            long total = 0;
            for (RecognizedNumber rn : numbersForCost)
            {
                total += rn.getNormalizedValue();
            }

            // If the candidates fall short of the target but would reach the plain total once
            // discounts are added, each discount in turn is tried as an extra candidate, with the
            // target lowered by its value. For a total of 1000, a discount of 50 and candidates
            // summing to 1000, the target of 1050 becomes 1000, with 50 added to the values.
            if ((total < valueForSolve) && (total + sumOfDiscountedAuthorityPrices >= totalForPart))
            {
                //пробуем считать одну из скидок неиспользованной
                for (int i = 0; i < subCurrentNumbers.size(); i++)
                {
                    long valI = subCurrentNumbers.get(i).getNormalizedValue();
                    valueForSolve = valueForSolve - valI;
                    allValuesForSolve.add(valI);
                    try {
                        // A solver exception is printed and treated like no solution for this
                        // discount.
                        solutions = SignSelector.solveSigns(valueForSolve, allValuesForSolve);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    if (solutions != null)
                    {
                        // The first discount that solves becomes a candidate and loses its
                        // discount type; later discounts are not tried.
                        numbersForCost.add(subCurrentNumbers.get(i));
                        subCurrentNumbers.get(i).exactType = null;
                        subCurrentNumbers.remove(i);
                        break;
                    }
                    // Undoes the trial, so the next discount starts from the original target and
                    // values.
                    allValuesForSolve.remove(allValuesForSolve.size() - 1);
                    valueForSolve += valI;
                }
            }
        }

        // With no candidates, the section balances only if the fixed costs minus the discounts
        // already equal the total.
        if (numbersForCost.isEmpty())
        {
            return valueForSolve == 0;
        }

        try {
            if (solutions == null) {
                solutions = SignSelector.solveSigns(valueForSolve, allValuesForSolve);
            }

            if (solutions != null) {
                // An entry of 1 in solutions marks a candidate as used; any other value marks it
                // NOT_USED_SUM.
                for (int i = 0; i < solutions.length; i++) {
                    if (solutions[i] == 1) {
                        numbersForCost.get(i).exactType = RecognizedNumber.SEType.POSITION_COST;
                    } else {
                        numbersForCost.get(i).exactType = RecognizedNumber.SEType.NOT_USED_SUM;
                    }
                }

                int nNotUsedSum = 0;
                boolean doConfirm = true;
                // More than three NOT_USED_SUM entries in a row across the section make the
                // solution untrusted. All candidates then revert to POSITION_COST and nothing is
                // confirmed, though true is still returned.
                for (RecognizedNumber rn : partNumbers) {
                    if (rn.exactType == RecognizedNumber.SEType.NOT_USED_SUM) {
                        nNotUsedSum++;
                        if (nNotUsedSum > 3) {
                            doConfirm = false;
                            //больше трёх неиспользованных подряд - решению не доверяем
                            for (RecognizedNumber rn2 : numbersForCost) {
                                rn2.exactType = RecognizedNumber.SEType.POSITION_COST;
                            }
                            break;
                        }
                    } else {
                        nNotUsedSum = 0;
                    }
                }

                if (doConfirm) {
                    for (RecognizedNumber rn : partNumbers) {
                        rn.valueConfirmed = true;
                    }
                }
                return true;
            } else {
                // No solution, or a solver failure, leaves every candidate as POSITION_COST and
                // returns false.
                for (RecognizedNumber rn2 : numbersForCost) {
                    rn2.exactType = RecognizedNumber.SEType.POSITION_COST;
                }
                return false;
            }
        }
        catch (Exception ex)
        {
            for (RecognizedNumber rn2 : numbersForCost) {
                rn2.exactType = RecognizedNumber.SEType.POSITION_COST;
            }
            return false;
        }

    }


    /**
     * Afterwards every number counts as unscored for every type.
     */
    private void clearTypeScores()
    {
        for (RecognizedNumber number : numbers)
        {
            for (int i=0; i < number.typeScores.length; i++)
            {
                number.typeScores[i] = 0;
            }
        }
    }

    /**
     * Orders by the lattice's position in lattices, then line, then end column, then span length,
     * shorter first. isMostRightInLine, filterByFoundText and scoreNumbers depend on this order.
     */
    private void sortNumbers()
    {
        Collections.sort(numbers, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                RecognizedNumber n1 = (RecognizedNumber)o;
                RecognizedNumber n2 = (RecognizedNumber)o2;
                if (!n1.ltr.equals(n2.ltr)) {
                    //we have several lattices in one batch - should sort them
                    return lattices.indexOf(n1.ltr.get()) - lattices.indexOf(n2.ltr.get());
                }
                if (n1.ltLineIndex != n2.ltLineIndex)
                {
                    return n1.ltLineIndex - n2.ltLineIndex;
                }
                if (n1.endPosOnLine != n2.endPosOnLine)
                {
                    return n1.endPosOnLine - n2.endPosOnLine;
                }
                //при одинаковом конце сначала более короткое
                return (n1.endPosOnLine - n1.startPosOnLine) - (n2.endPosOnLine - n2.startPosOnLine);
            }
        });
    }

    /**
     * Scores each number by the keywords to its left. It first tries the text between the number
     * and each earlier number on the same line, nearest first. Failing that, it scores the whole
     * left part of the line. For a rightmost number still untyped, it also scores the previous
     * line joined to this one.
     */
    private void scoreNumbers()
    {
        for (RecognizedNumber number : numbers)
        {

            boolean typeDefined = false;
            // Because the list is sorted, the earlier numbers of the same line sit right before
            // this index.
            int idx = numbers.indexOf(number);
            RecognizedSymbol[] symbols = number.ltr.get().getLineSymbols(number.ltLineIndex, number.startPosOnLine, false);
            for (int i = idx-1; i>=0; i--)
            {
                if ((numbers.get(i).ltr.equals(number.ltr)) &&
                        (numbers.get(i).ltLineIndex == number.ltLineIndex))
                {
                    if (numbers.get(i).endPosOnLine < number.startPosOnLine)
                    {
                        RecognizedSymbol[] symbolsToScore = symbols.clone();
                        // Columns up to the earlier number's end are blanked, converting lattice
                        // columns to array indices by subtracting minJ, so only the text between
                        // the two numbers is scored.
                        for (int j = 0; j <= numbers.get(i).endPosOnLine - number.ltr.get().minJ; j++)
                        {
                            symbolsToScore[j] = null;
                        }
                        if (scoreTypes(number, symbolsToScore))
                        {
                            typeDefined = true;
                            break;
                        }
                    }
                }
                else
                {
                    // The list is sorted, so the first entry from another line ends the same-line
                    // part.
                    break;
                }
            }

            if (!typeDefined) //возьмем хотя бы что-то
            {
                typeDefined = scoreTypes(number, symbols);
            }

            //если тип не найден и ближайшее самое правое число выше
            //не заходит за начало этого числа - оцениваем вместе с предыдущей строкой

            if ((!typeDefined) && (number.isMostRightInLine)) {
                boolean leftEmpty = true;

                // The nearest earlier rightmost number lies on the line above. If its right edge
                // reaches past this number's left edge, the previous line is not used.
                for (int i = numbers.indexOf(number) - 1; i >= 0; i--) {
                    if (!numbers.get(i).ltr.equals(number.ltr) ||
                            (numbers.get(i).ltLineIndex < number.ltLineIndex - 1)) {
                        //дошли до др. контура или более ранней строки
                        break;
                    }
                    if (numbers.get(i).isMostRightInLine)
                    {
                        if  (numbers.get(i).getMaxX() > number.getMinX()) {
                            leftEmpty = false;
                        }
                        break;
                    }
                }

                if (leftEmpty) {
                    RecognizedSymbol[] prevLineSymbols = number.ltr.get().getLineSymbols(number.ltLineIndex - 1, number.ltr.get().maxJ + 1, false);
                    // Leaves one empty slot between the previous line's symbols and this line's
                    // symbols.
                    RecognizedSymbol[] linesSymbols = new RecognizedSymbol[prevLineSymbols.length + 1 + symbols.length];
                    for (int j = 0; j < prevLineSymbols.length; j++)
                    {
                        linesSymbols[j] = prevLineSymbols[j];
                    }
                    for (int j = 0; j < symbols.length; j++)
                    {
                        linesSymbols[prevLineSymbols.length + 1 + j] = symbols[j];
                    }
                    scoreTypes(number, linesSymbols);
                }
            }
        }
    }

    /**
     * Raises each type's score to the best matchScore among that type's finders, so scores only
     * rise across calls, apart from the exclusions below. Returns true when any finder scored
     * above zero, even if that score is then cleared.
     */
    private static boolean scoreTypes(RecognizedNumber number, RecognizedSymbol[] symbols)
    {
        RecognizedNumber.SEType[] types = RecognizedNumber.SEType.values();
        boolean hasTypes = false;
        for (RecognizedNumber.SEType type : types) {
            RecognitionTextFinder[] finders = (RecognitionTextFinder[])typeFinders.get(type);
            if (finders != null)
            {
                for (RecognitionTextFinder finder : finders)
                {
                    float score = finder.matchScore(symbols);
                    if (score > 0)
                    {
                        hasTypes = true;
                    }
                    if (score > number.typeScores[type.ordinal()])
                    {
                        number.typeScores[type.ordinal()] = score;
                    }
                }
            }
        }

        if (number.typeScores[RecognizedNumber.SEType.SUBTOTAL_COST.ordinal()] != 0)
        {
            //подытог исключает итоговые типы
            number.typeScores[RecognizedNumber.SEType.TOTAL_COST.ordinal()] = 0;
            number.typeScores[RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED.ordinal()] = 0;
            number.typeScores[RecognizedNumber.SEType.TOTAL_COST_WITH_TAX.ordinal()] = 0;
        }


        // Without this, assignPositionTypes would take such a number for a discount, because it
        // checks the POSITION_DISCOUNT score.
        if (number.typeScores[RecognizedNumber.SEType.POSITION_COST_DISCOUNTED.ordinal()] != 0)
        {
            number.typeScores[RecognizedNumber.SEType.POSITION_DISCOUNT.ordinal()] = 0;
        }

        return hasTypes;
    }

    /**
     * Rewrites strValue from the number's own cells. Each plain finder looks for a text spanning
     * exactly the number, and the first pattern that fully matches that text sets the value.
     * Finder order decides, with pure digit runs tried first. For example, "12 345,67" matches the
     * space-grouped pattern and becomes "12345.67"; nothing changes when no finder fits.
     */
    public static void tryParseNumberFeature(RecognizedNumber rn)
    {
        List<RecognizedSymbol> aSrc = new ArrayList<>();
        for (int j = rn.startPosOnLine; j <= rn.endPosOnLine; j++) {
            Lattice.LatticeCell ltcell = rn.ltr.get().getLatticeCell(rn.ltLineIndex, j);
            // Missing cells stay as null slots, so array index k maps to column startPosOnLine +
            // k.
            aSrc.add((ltcell == null) ? null : ltcell.getRecognizedSymbol());
        }
        RecognizedSymbol[] src = aSrc.toArray(new RecognizedSymbol[aSrc.size()]);

        for (RecognitionTextFinder f : finders)
        {
            List<RecognitionTextFinder.FoundText> fts = f.findInLine(0, src, rn.startPosOnLine);
            for (RecognitionTextFinder.FoundText t : fts)
            {
                if ((t.ltStartPosOnLine == rn.startPosOnLine) && (t.ltEndPosOnLine == rn.endPosOnLine)) {
                    for (Pattern p : f.patterns)
                    {
                        Matcher m = p.matcher(t.text);
                        if (m.matches())
                        {
                            // For two-group patterns, group 1 drops its grouping marks and is
                            // joined to group 2 with decDelimiter; for groupless patterns the
                            // whole match, minus spaces, is used.
                            rn.strValue = (m.groupCount() == 0) ? m.group().replaceAll(" ", "") : m.group(1).replaceAll(" ", "")
                                    .replaceAll("\\.", "")
                                    .replaceAll(",", "")
                                    .replaceAll("\'", "")
                                    .replaceAll("\"", "") + decDelimiter + m.group(2);
                            return;
                        }
                    }
                }
            }
        }

    }

}
