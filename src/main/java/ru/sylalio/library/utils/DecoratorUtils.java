/*
 * Builds styled text for the UI: address parts get a small, grey, raised label; delivery price
 * text gets an orange overweight note; product instructions get bold headings. Each builder
 * assembles a plain string first and then lays spans over ranges computed from the lengths of the
 * pieces it appended. The offsets and the string must therefore change together. removeHint strips
 * a label prefix from a plain string.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import io.realm.RealmList;

import java.util.List;

import ru.sylalio.library.model.native_classes.delivery.Overweight;
import ru.sylalio.library.model.realm_classes.product.BlockRealm;

public class DecoratorUtils {

    /**
     * Label prefixes for address parts. Each prefix ends in a space so it stays apart from the
     * value, and toString returns the prefix.
     */
    public enum Hint {

        BUILDING("Дом "),
        CONSTRUCTION("Стр. "),
        BLOCK("Корп. "),
        ENTRANCE("Под. "),
        FLOOR("Этаж "),
        APARTMENT("Кв. "),
        CODE("Домофон ");

        private final String value;

        Hint(String iValue) {
            this.value = iValue;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Colors
     */
    private static final String COLOR_HINT = "#989898";
    private static final String COLOR_OVERWEIGHT = "#f05c0a";

    public static Spannable buildSpanString(Hint hint, String value) {
        // A blank value gives empty text instead of a bare label.
        if (value.trim().length() == 0) {
            return new SpannableString("");
        }

        // Only the label range is styled below. For example, FLOOR with " 5 " gives "Этаж 5", and
        // its first five characters, including the space, become grey, 75% size and raised.
        String fullText = hint.toString() + value.trim();
        Spannable span = new SpannableString(fullText);
        span.setSpan(new ForegroundColorSpan(Color.parseColor(COLOR_HINT)), 0,
                hint.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.75f), 0, hint.toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A ratio of 0.2 raises the label by a fifth of the font ascent, lifting the shrunken
        // label toward the top of the line.
        span.setSpan(new SuperscriptSpanAdjuster(0.2), 0, hint.toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static String removeHint(final String value) {
        String result = "";
        // Every hint is tested and the last match wins. The cut always drops the first
        // label-length characters, so "Кв. 12" becomes "12".
        for (Hint hint : Hint.values()) {
            if (value.contains(hint.toString()) && value.length() > hint.toString().length()) {
                result = value.substring(hint.toString().length());
            }
        }

        // When no label matched, or the value is only a label, the input is returned unchanged.
        return (result.length() > 0) ? result : value;
    }

    /**
     * Генератор текста для блока с доставкой.
     *
     * @param fullDeliveryPriceText содержит цену доставки + промежуточный итог
     * @param productWeight         вес, высчитанный из списка покупок
     * @return итоговый строка с настроенным внешним видом (цвет + размер шрифта)
     */
    public static Spannable buildDeliverySpan(Context context, String fullDeliveryPriceText, List<Overweight> overweightList,
                                              double productWeight) {

        if (fullDeliveryPriceText == null) {
            return new SpannableString("");
        }

        // Without tiers the price text comes back with no styling.
        if (overweightList == null) {
            return new SpannableString(fullDeliveryPriceText);
        }

        String overweightText = "";
        for (Overweight overweight : overweightList) {
            // Only a tier with a positive extra counts, and the first match wins.
            if (overweight.contains(productWeight) && overweight.getExtra() > 0) {
                overweightText = LangUtils.getOverweightText(context, overweight);
                break;
            }
        }

        // The note starts at the newline right after the original text. When no tier matched, this
        // range is empty and the spans below cover nothing.
        int overweightStart = fullDeliveryPriceText.length();
        if (!overweightText.isEmpty()) {
            fullDeliveryPriceText += "\n" + overweightText;
        }

        Spannable span = new SpannableString(fullDeliveryPriceText);
        // The orange colour and 90% size run from the newline to the end, so only the appended
        // note is styled.
        span.setSpan(new ForegroundColorSpan(Color.parseColor(COLOR_OVERWEIGHT)), overweightStart, fullDeliveryPriceText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.9f), overweightStart, fullDeliveryPriceText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * Each block is laid out as name, blank line, content, blank line, after one leading newline.
     * The bold ranges below are computed from this same layout.
     */
    public static Spannable buildSpanInstruction(RealmList<BlockRealm> instructionBlocks) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (BlockRealm block : instructionBlocks) {
            sb.append(block.getName()).append("\n\n").append(block.getContent()).append("\n\n");
        }

        // Drops the final newline, so the text ends with one line break. For an empty list this
        // removes the lone leading newline.
        sb.delete(sb.length() - 1, sb.length());
        int index = 0;
        Spannable span = new SpannableString(sb.toString());
        for (BlockRealm block : instructionBlocks) {
            // Each block takes name+2 and content+2 characters. Because of the leading newline,
            // bold starts one character before the name. For example, with name "A" and content
            // "BC" the text is "\nA\n\nBC\n" and bold covers [0,3), "\nA\n".
            int firstBlockLength = block.getName().length() + 2;
            int secondBlockLength = block.getContent().length() + 2;
            span.setSpan(new StyleSpan(Typeface.BOLD), index,
                    index + firstBlockLength,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Moving past both lengths keeps the one-character offset for every later block. In
            // the example above, the next bold range starts at 7.
            index += firstBlockLength + secondBlockLength;
        }

        return span;
    }

    /**
     * Сдвигает базовую линию текста вверх на долю от ascent шрифта.
     */
    private static class SuperscriptSpanAdjuster extends MetricAffectingSpan {

        /**
         * Fraction of the font ascent to shift by. The only constructor always replaces the 0.5
         * default.
         */
        double ratio = 0.5;

        public SuperscriptSpanAdjuster(double ratio) {
            this.ratio = ratio;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // ascent() is negative, so adding a fraction of it moves the baseline up; for example,
            // an ascent of -20 at 0.2 gives 4 px. The same shift in the measure state keeps
            // measuring in line with drawing.
            paint.baselineShift += (int) (paint.ascent() * ratio);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += (int) (paint.ascent() * ratio);
        }
    }
}
