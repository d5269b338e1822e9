/*
 * Builds recognition lattices by hand, one cell per non-space character with a single choice of
 * weight 90, and passes them to RecognitionContentManager to check the receipt it extracts. The
 * tests cover the seller, items, the sum, total and discount, discount sharing, large sums keeping
 * their cents, items that span lines, and moving or removing item borders. A last test checks that
 * a one-line lattice maps a point to its row.
 */
package com.brarorex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.ReceiptInfo.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RecognitionContentTest {
    /** Recognised text as the OCR leaves it: a cell a character, 12 px wide, lines 30 px apart. */
    private static ReceiptInfo recognize(String... lines) throws Exception {
        Lattice lattice = new Lattice();
        for (int i = 0; i < lines.length; i++)
            for (int j = 0; j < lines[i].length(); j++)
                if (lines[i].charAt(j) != ' ') {
                    DarkObject o = new DarkObject();
                    // The two pixels are corners of a 10 by 20 area: column j spans x 12j to
                    // 12j+9, and line i spans y 30i to 30i+19.
                    o.addPixel(12 * j, 30 * i);
                    o.addPixel(12 * j + 9, 30 * i + 19);
                    lattice.newLatticePoint(i, j).setImageObject(o);
                    new RecognizedSymbol.SymbolChoice(lines[i].substring(j, j + 1), 90, o.symbol = new RecognizedSymbol());
                }
        // The hand-built lattice is wrapped and passed as a list of one.
        return new RecognitionContentManager().extractReceiptContentFromLattices(UUID.randomUUID(), Arrays.asList(LatticeResolver.wrap(lattice)));
    }

    private static Item item(ReceiptInfo receipt, int k) {
        return (Item) receipt.mItems.get(k);
    }

    @Test
    public void itemsAddUpToTheTotalAndTheDiscountIsShared() throws Exception {
        ReceiptInfo receipt = recognize("ООО РОМАШКА", "ХЛЕБ      150.00", "МОЛОКО    350.00",
                "СУММА     500.00", "СКИДКА     50.00", "ИТОГ      450.00");
        assertEquals("ООО РОМАШКА", receipt.mSeller);
        assertEquals(2, receipt.mItems.size());
        assertEquals("МОЛОКО", item(receipt, 1).mItemName);
        // The item sum is counted in hundredths: 150.00 plus 350.00 gives 50000.
        assertEquals(50000, receipt.getFullSumByItemsD100());
        assertEquals("500.00 450.00 50.00", receipt.getFullTotalString() + " " + receipt.getTotalToPayString(false) + " " + receipt.getTotalDiscountString(false));
        // ИТОГ is 450 against an item sum of 500, so the two disagree until the discount is
        // shared.
        assertFalse(receipt.isItogEqualsSum());

        RecognitionContentManager.shareDiscountToPositions(receipt);
        // The 50 discount is split in proportion to cost: 150/500 of 50 is 15, leaving 135 to pay.
        assertEquals("15.00 135.00", item(receipt, 0).getDiscountString(false) + " " + item(receipt, 0).getCostToPayString(false));
        // 350/500 of 50 is 35, leaving 315, and the costs to pay now add up to ИТОГ.
        assertEquals("35.00 315.00", item(receipt, 1).getDiscountString(false) + " " + item(receipt, 1).getCostToPayString(false));
        assertTrue(receipt.isItogEqualsSum());
    }

    @Test
    public void largeAmountsKeepTheirCents() throws Exception {
        ReceiptInfo receipt = recognize("ООО РОМАШКА", "ШУБА   150000.01", "ИТОГ   150000.01");
        // A float near 150000 has steps of 0.015625, so these strings read exactly only if the
        // cents are kept without float rounding.
        assertEquals("150000.01 150000.01", receipt.getTotalToPayString(false) + " " + item(receipt, 0).getFullCostString(false));
    }

    @Test
    public void bordersMoveAndJoinItems() throws Exception {
        ReceiptInfo receipt = recognize("ООО РОМАШКА", "ХЛЕБ", "2 x 20.00  40.00", "МОЛОКО", "           70.00", "ИТОГО     110.00");
        assertEquals(2, receipt.mItems.size());
        // the cost and the two numbers that multiply to it, their name on the line above
        assertEquals("ХЛЕБ 40.00 3", item(receipt, 0).mItemName + " " + item(receipt, 0).getFullCostString(false) + " " + item(receipt, 0).numbers.size());
        // 40.00 plus 70.00 matches ИТОГО 110.00.
        assertTrue(receipt.isItogEqualsSum());

        // the second item's name line goes to the first item, and comes back
        RecognitionContentManager.moveBorder(receipt, item(receipt, 0), false, 1);
        assertEquals("ХЛЕБ МОЛОКО", item(receipt, 0).mItemName);
        assertEquals(null, item(receipt, 1).mItemName);
        // Moving the border by -1 undoes the earlier +1, and the name returns to the second item.
        RecognitionContentManager.moveBorder(receipt, item(receipt, 0), false, -1);
        assertEquals("МОЛОКО", item(receipt, 1).mItemName);

        Item joined = RecognitionContentManager.deleteItemBorder(receipt, item(receipt, 0), false);
        assertEquals(1, receipt.mItems.size());
        // The joined item holds all four lines: ХЛЕБ, the 2 x line, МОЛОКО and the 70.00 line.
        assertEquals(4, joined.lines.size());
    }

    /** A lattice of one line, as a one-line photo leaves it: the markup finds its row under a press. */
    @Test(timeout = 60000)
    public void oneLineLatticeFindsItsRow() {
        Lattice lattice = new Lattice();
        lattice.imageWidth = 200;
        lattice.imageHeight = 100;
        for (int j = 0; j < 5; j++) {
            DarkObject o = new DarkObject();
            // Five cells lie on row 0 in a 200 by 100 image, all spanning y 40 to 59.
            o.addPixel(12 * j, 40);
            o.addPixel(12 * j + 9, 59);
            lattice.newLatticePoint(0, j).setImageObject(o);
        }
        // The point (16, 50) lies inside that band, within the second cell's x range of 12 to 21,
        // and must resolve to row 0.
        assertEquals(0, lattice.getRns().calcRN(lattice.getRns().calcZ(16, 50)));
    }
}
