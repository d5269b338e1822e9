package unnamed;

import java.util.List;

/**
 * Класс SignSelector.
 * Цель - решить частный случай задачи Subset Sum Problem
 * в варианте, когда коэфициенты (а0+а1+...+аn = b) по модулю могут быть <= +-1
 */
public final class SignSelector {
    /**
     * Index k holds 10^k for k from 0 to 9. Index 10 is capped at Integer.MAX_VALUE because 10^10
     * does not fit in an int.
     */
    private static final int[] POWERS_OF_TEN = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000,
            Integer.MAX_VALUE};

    /**
     * Java's % keeps the sign of the dividend, so a negative l gives a result in -(10^ind - 1)..0.
     */
    private static int modByPowerOfTen(long l, int ind) {
        return (int) (l % POWERS_OF_TEN[ind]);
    }

    /**
     * Only builds the text of the chosen terms; signs -1, 0 and 1 are printed as "- ", "+ 0*" and
     * "+ ".
     */
    private static void formatSignedTerms(int[] signs, List<Long> ca, long B) {
        // Человекочитаемая запись подобранной суммы
        String str = "";
        for (int i = 0; i < signs.length; i++) {
            str += String.format("%s%d ", signs[i] == -1 ? "- " : signs[i] == 0 ? "+ 0*" : "+ ", ca.get(i).intValue());
        }
        Object[] args = {B, str};
    }

    /**
     * Подбирает слагаемые, дающие сумму Bl, с помощью матрицы достижимых сумм.
     * <p>
     * Так как сумма слагаемых может быть очень большой, то для ускорения и упрощения решения
     * уберем общий множитель - степень десяти - у всех коэффициентов.
     * <p>
     * Если сумма слагаемых слишком велика для матрицы, суммы в матрице хранятся по модулю
     * степени десяти, а найденные варианты проверяются при обратном проходе.
     *
     * @param Bl итоговая сумма
     * @param ca слагаемые
     * @return признаки выбора слагаемых (1 - выбрано, 0 - нет) или null
     */
    public static int[] solveSigns(long Bl, List<Long> ca) {
        Object[] pdbg = {Bl, ca.size()};
        // An empty list is rejected before ca.size() is used as a divisor below.
        if (ca.size() <= 0) {
            throw sneakyThrow(new Exception("Слагаемые для подбора суммы отсутствуют"));
        }

        // ограничения размера матрицы
        final int MAX_TO_LIMIT = 20000000, SUSPECT_TO_LIMIT = 100000000;
        // The number of decimal digits one matrix row may hold, so that rows times columns stays
        // under the limit. For 200 terms, 20000000 / 200 = 100000 gives 5 digits. The second limit
        // gives floor(log10 500000) = 5, and the smaller of the two is kept.
        int modLimit = (int) Math.floor(Math.log10(MAX_TO_LIMIT / ca.size()));
        int suspectLimit = (int) Math.floor(Math.log10(SUSPECT_TO_LIMIT / ca.size()));
        modLimit = suspectLimit > modLimit ? modLimit : suspectLimit;

        int bMax = Integer.MAX_VALUE, pow10 = -1;
        // Убираем общий множитель 10^k у коэффициентов, если это возможно
        for (Long l : ca) {
            if (l == 0) {
                continue;
            }
            // power10Case is the count of trailing decimal zeros plus one. For 3000 the loop stops
            // at 10000 with power10Case = 4, and dividing by POWERS_OF_TEN[3] = 1000 removes all
            // three zeros.
            int CADiffForZero = 10;
            int power10Case = 1;
            while (l / CADiffForZero * CADiffForZero == l) {
                CADiffForZero *= 10;
                power10Case++;
            }
            if (power10Case < bMax) {
                pow10 = bMax = power10Case;
                // A term with no trailing zero means there is no common factor left, so the scan
                // stops.
                if (pow10 == 1) {
                    break;
                }
            }
        }
        // pow10 stays -1 when every term is zero, and then nothing is divided.
        if (pow10 > 1) {
            if (Bl % POWERS_OF_TEN[pow10 - 1] != 0) {
                return null;
            }
            for (int i = 0; i < ca.size(); i++) {
                ca.set(i, ca.get(i) / POWERS_OF_TEN[pow10 - 1]);
            }
            // The target is divided by the same factor; a target that is not a multiple of it
            // has no solution and was rejected above.
            Bl /= POWERS_OF_TEN[pow10 - 1];
        }

        // The target must fit in an int after scaling; S below is summed in an int as well.
        int B = (int) Bl;

        int S = 0;
        for (long l : ca) {
            S += l;
        }
        if (S < Bl) {
            throw sneakyThrow(new Exception("Полная сумма слагаемых меньше итоговой суммы"));
        }
        // This is ceil(log10 S), the digit count of the full sum. Both 250 and 1000 give 3.
        int bMax_ = ((S != 0) ? (int) (-Math.floor(-Math.log10(S))) : 1);
        // при слишком большой сумме матрица хранится по модулю 10^modLimit
        boolean isModuloOut = bMax_ > modLimit;
        int moduloMatrixLen;
        // The target is reduced the same way as the stored sums, so the two can be compared
        // directly.
        int B_Mod = (isModuloOut ? modByPowerOfTen(Bl, modLimit) : B);
        Object[] dbg = {bMax, S, bMax_, modLimit};

        // Without the modulus, columns 0..S cover every subset sum of non-negative terms.
        moduloMatrixLen = isModuloOut ? POWERS_OF_TEN[modLimit] : S + 1;
        final boolean[][] moduloMatrix = new boolean[ca.size()][moduloMatrixLen];
        int[] bestRes = null;

        // Rows are filled from the last term to the first. Row i marks the sums of subsets of
        // terms i..n-1. Each hit on the target starts a backward search with term i taken. bestRes
        // keeps the last solution found, which is the one for the smallest i.
        for (int i = ca.size() - 1; i >= 0; i--) {
            // Заполняем матрицу
            long term = ca.get(i);
            int reachedSum;
            for (int j = 0; j < moduloMatrix[0].length; j++) {
                // The last row is seeded with sum 0 only. Other rows copy the sums reachable
                // without term i from row i+1.
                if (i == ca.size() - 1 ? j <= 0 : moduloMatrix[i + 1][j]) {
                    moduloMatrix[i][j] = true;
                    reachedSum = ((int) term) + j;
                    if (isModuloOut) {
                        reachedSum = modByPowerOfTen(reachedSum, modLimit);
                    }
                    if (reachedSum == B_Mod) {
                        Object[] length = {i};
                        int[] solution = searchSigns(i, moduloMatrix, ca, Bl, isModuloOut ? modLimit : 0);
                        if (solution != null) {
                            bestRes = solution;
                            formatSignedTerms(solution, ca, Bl);
                        }
                    }
                    // With non-negative terms, reachedSum stays within 0..S, because j is itself a
                    // sum of later terms.
                    moduloMatrix[i][reachedSum] = true;
                }
            }
        }
        return bestRes;
    }

    /**
     * Восстанавливает выбор слагаемых, начиная с i-го, по матрице достижимых сумм.
     *
     * @param i            индекс первого выбранного слагаемого
     * @param moduloMatrix матрица достижимых сумм
     * @param ca           слагаемые
     * @param diff         итоговая сумма
     * @param modLimit     степень десяти модуля или 0, если суммы хранятся без модуля
     * @return признаки выбора слагаемых или null
     */
    private static int[] searchSigns(int i, final boolean[][] moduloMatrix, final List<Long> ca, long diff, int modLimit) {
        // Entries hold 1 for taken, 0 for skipped and 5 for undecided. Terms before i stay 0.
        int[] result = new int[ca.size()];
        long[] diffsMet = new long[ca.size()];
        for (int j = i; j < ca.size(); j++) {
            result[j] = 5; // 5 - выбор ещё не сделан
        }
        result[i] = 1;
        diffsMet[i] = ca.get(i);

        if (i == ca.size() - 1 && diffsMet[i] != diff) {
            return null;
        }
        if (i != ca.size() - 1) {
            // поиск по матрице
            for (int j = i + 1; j < ca.size(); j++) {
                if (j <= i) {
                    return null;
                }
                Object[] dbg = {j, j - 1, diffsMet[j - 1]};

                // diffMet1 is the running sum if term j is taken. The two differences are what
                // remains of the target with and without term j.
                long diffMet1 = diffsMet[j - 1] + ca.get(j), B_diffMet1 = diff - diffMet1,
                        B_diffMet2 = diff - diffsMet[j - 1];
                // special last mode calculation
                if (j == ca.size() - 1) {
                    // The last term must close the sum exactly. Otherwise j -= 2 plus the loop
                    // increment moves back by one term.
                    if (B_diffMet1 == 0 || B_diffMet2 == 0) {
                        result[j] = B_diffMet1 == 0 ? 1 : 0;
                        Object[] b = {B_diffMet1, B_diffMet2};
                        break;
                    } else { // последнее слагаемое не подходит - шаг назад
                        j -= 2;
                        continue;
                    }
                }
                // Taking term j is tried first, but only while it does not overshoot the target
                // and the remainder is marked in row j.
                if (result[j] == 5 && B_diffMet1 >= 0) {
                    int B_diffMet1mk = 0;
                    if (modLimit > 0) {
                        B_diffMet1mk = modByPowerOfTen(B_diffMet1, modLimit);
                    } else {
                        B_diffMet1mk = (int) B_diffMet1;
                    }
                    if (moduloMatrix[j][B_diffMet1mk]) {
                        result[j] = 1;
                        diffsMet[j] = diffMet1;
                        continue;
                    }
                }
                // Both 5 and a previous 1 allow trying to skip term j. A 0 means both choices were
                // already tried.
                if (result[j] > 0) {
                    int B_diffMet2mk = 0;
                    if (modLimit > 0) {
                        B_diffMet2mk = modByPowerOfTen(B_diffMet2, modLimit);
                    } else {
                        B_diffMet2mk = (int) B_diffMet2;
                    }
                    if (moduloMatrix[j][B_diffMet2mk]) {
                        result[j] = 0;
                        diffsMet[j] = diffsMet[j - 1];
                        continue;
                    }
                }
                // Backtracking has reached the term after i with no choice left, so there is no
                // solution starting at i.
                if (j == i + 1) {
                    return null;
                }
                // Term j is marked undecided again and the search steps back one term.
                result[j] = 5;
                j -= 2;
            }

            // Any 5 still present is reported as taken.
            for (int j = 0; j < result.length; j++) {
                if (result[j] > 1) {
                    result[j] = 1; // все значения приводятся к [0..1]
                }
            }
        }
        return result;
    }

    /**
     * Rethrows a checked exception without declaring it. The return type only lets callers write
     * "throw sneakyThrow(...)"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
