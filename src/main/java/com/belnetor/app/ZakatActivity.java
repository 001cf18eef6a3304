/*
 * Builds a zakat calculator screen with two independent parts: a wealth section that adds cash,
 * gold, silver and trade goods, subtracts debts and takes 2.5% once the total reaches a nisab
 * priced from the gram prices the user enters, and a crops card that charges 10% or 5% of a
 * harvest of at least 612 kg. buildContent lays out the page with inherited helpers and stores
 * every input and output view in fields. The two buttons then call compute and computeCrop, which
 * read those fields through num and write formatted text back. The watering choice lives in
 * cropTen, which the pill buttons flip and paintPick redraws.
 */
package com.belnetor.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class ZakatActivity extends BaseActivity {

    private boolean cropTen = true;        // true: tenth (rain-fed), false: half-tenth (irrigated at cost)
    /**
     * Created by cropsCard; paintPick restyles the two pills and computeCrop writes its answer
     * into cropResult.
     */
    private TextView cropTenBtn, cropHalfBtn, cropResult;
    private EditText cropKg, cropPrice;

    /**
     * Assigned by buildContent through field(), in on-screen order, and read only by compute.
     */
    private EditText cash, goldG, goldPrice, silverG, silverPrice, trade, debts;
    private TextView result;

    /**
     * The views must exist before any click, because compute and computeCrop dereference the
     * fields without null checks.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); buildContent(); }

    @Override
    protected void buildContent() {
        LinearLayout box = page("حاسبة الزكاة");

        TextView note = text("اكتب اللي بتملكه النهاردة. النصاب بيتحسب من سعر الجرام اللي تكتبه أنت، والزكاة ٢٫٥٪ من المجموع لما يبلغ النصاب.", 13, C.MUTED, Typeface.NORMAL);
        note.setLineSpacing(0, 1.45f);
        note.setGravity(Gravity.RIGHT);
        box.addView(note, lp(0, 0, 0, 12));

        // Each field call adds a label and an input to box and returns the input, so these
        // references are exactly what compute reads later.
        cash = field(box, "النقود والأرصدة (جنيه)");
        goldG = field(box, "الذهب — الوزن بالجرام");
        goldPrice = field(box, "سعر جرام الذهب (جنيه)");
        silverG = field(box, "الفضة — الوزن بالجرام");
        silverPrice = field(box, "سعر جرام الفضة (جنيه)");
        trade = field(box, "عروض التجارة — قيمتها (جنيه)");
        debts = field(box, "ديون عليك تُخصم (جنيه)");

        TextView go = button("احسب الزكاة", C.PRIMARY, 0xFFFFFFFF);
        // Values are read only when this is clicked; typing alone never updates the result.
        go.setOnClickListener(v -> compute());
        box.addView(go, lp(0, 14, 0, 12));

        // Empty until the first click; compute replaces the whole text each time rather than
        // appending.
        result = text("", 15, C.INK, Typeface.BOLD);
        result.setLineSpacing(0, 1.6f);
        result.setGravity(Gravity.RIGHT);
        box.addView(result, lp(0, 0, 0, 0));

        // Crops: a tenth when watered by rain, half a tenth (5%) when irrigated at cost;
        // nisab is five awsuq (612 kg).
        box.addView(cropsCard(), lp(0, 18, 0, 0));

        TextView rule = text("نصاب الذهب ٨٥ جرامًا ونصاب الفضة ٥٩٥ جرامًا، وبنأخذ الأقل لو الاتنين مكتوبين لأنه الأنفع للفقير. الحساب مبني على ما تكتبه.", 12, C.MUTED, Typeface.NORMAL);
        rule.setLineSpacing(0, 1.45f);
        rule.setGravity(Gravity.RIGHT);
        box.addView(rule, lp(0, 16, 0, 0));

        // Static reference text shown under the calculator; it only displays and feeds no
        // calculation.
        TextView src = text("\u0627\u0644\u0645\u0635\u0627\u062f\u0631: \u00ab\u0644\u064e\u064a\u0652\u0633\u064e \u0641\u0650\u064a\u0645\u064e\u0627 \u062f\u064f\u0648\u0646\u064e \u062e\u064e\u0645\u0652\u0633\u064e\u0629\u0650 \u0623\u064e\u0648\u0652\u0633\u064f\u0642\u064d \u0635\u064e\u062f\u064e\u0642\u064e\u0629\u064c\u00bb \u0645\u062a\u0641\u0642 \u0639\u0644\u064a\u0647\u061b \u0648\u00ab\u0641\u0650\u064a\u0645\u064e\u0627 \u0633\u064e\u0642\u064e\u062a\u0650 \u0627\u0644\u0633\u064e\u0651\u0645\u064e\u0627\u0621\u064f \u0648\u064e\u0627\u0644\u0652\u0639\u064f\u064a\u064f\u0648\u0646\u064f \u0623\u064e\u0648\u0652 \u0643\u064e\u0627\u0646\u064e \u0639\u064e\u062b\u064e\u0631\u0650\u064a\u064b\u0651\u0627 \u0627\u0644\u0652\u0639\u064f\u0634\u0652\u0631\u064f\u060c \u0648\u064e\u0645\u064e\u0627 \u0633\u064f\u0642\u0650\u064a\u064e \u0628\u0650\u0627\u0644\u0646\u064e\u0651\u0636\u0652\u062d\u0650 \u0646\u0650\u0635\u0652\u0641\u064f \u0627\u0644\u0652\u0639\u064f\u0634\u0652\u0631\u0650\u00bb \u0631\u0648\u0627\u0647 \u0627\u0644\u0628\u062e\u0627\u0631\u064a\u061b \u0648\u00ab\u0648\u064e\u0622\u062a\u064f\u0648\u0627 \u062d\u064e\u0642\u064e\u0651\u0647\u064f \u064a\u064e\u0648\u0652\u0645\u064e \u062d\u064e\u0635\u064e\u0627\u062f\u0650\u0647\u0650\u00bb \u0627\u0644\u0623\u0646\u0639\u0627\u0645 \u0661\u0664\u0661. \u0648\u0627\u0644\u0648\u0633\u0642 \u0633\u062a\u0648\u0646 \u0635\u0627\u0639\u064b\u0627\u060c \u0641\u0627\u0644\u0646\u0635\u0627\u0628 \u062b\u0644\u0627\u062b\u0645\u0627\u0626\u0629 \u0635\u0627\u0639\u060c \u0648\u0627\u0644\u0635\u0627\u0639 \u0643\u064a\u0644\u0648\u0627\u0646 \u0648\u0623\u0631\u0628\u0639\u0648\u0646 \u062c\u0631\u0627\u0645\u064b\u0627 \u0639\u0646\u062f \u0627\u0644\u0639\u062b\u064a\u0645\u064a\u0646 \u0641\u064a\u0643\u0648\u0646 \u0666\u0661\u0662 \u0643\u062c\u0645\u060c \u0648\u0639\u0644\u0649 \u062a\u0642\u062f\u064a\u0631 \u063a\u064a\u0631\u0647 \u0666\u0665\u0663 \u0643\u062c\u0645.", 11, C.MUTED, Typeface.NORMAL);
        src.setLineSpacing(0, 1.4f);
        src.setGravity(Gravity.RIGHT);
        box.addView(src, lp(0, 10, 0, 0));
    }

    /** Zakat card for crops/fruit. */
    private LinearLayout cropsCard() {
        // Builds the card top to bottom and assigns the five crop fields, so it has to run before
        // paintPick or computeCrop can use them.
        LinearLayout c = card();
        TextView t = text("زكاة الحبوب والثمار", 14, C.heading(), Typeface.BOLD);
        t.setGravity(Gravity.RIGHT);
        c.addView(t);
        TextView hint = text("اختار طريقة السقي، والنصاب خمسة أوسق، يعني ٦١٢ كجم من المحصول.",
                12, C.MUTED, Typeface.NORMAL);
        hint.setGravity(Gravity.RIGHT); hint.setLineSpacing(0, 1.4f);
        c.addView(hint, lp(0, 6, 0, 10));

        LinearLayout pills = new LinearLayout(this);
        pills.setOrientation(LinearLayout.HORIZONTAL);
        cropTenBtn = pill("بماء السماء · العُشر ١٠٪");
        cropHalfBtn = pill("بسقي بتكلفة · ٥٪");
        cropTenBtn.setOnClickListener(v -> { cropTen = true; paintPick(); });
        cropHalfBtn.setOnClickListener(v -> { cropTen = false; paintPick(); });
        // Zero width with weight 1 makes both pills share the row equally; the 6dp margins on
        // their facing sides leave a 12dp gap between them.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        half.setMargins(0, 0, C.dp(this, 6), 0);
        pills.addView(cropTenBtn, half);
        LinearLayout.LayoutParams half2 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        half2.setMargins(C.dp(this, 6), 0, 0, 0);
        pills.addView(cropHalfBtn, half2);
        c.addView(pills, lp(0, 0, 0, 10));
        // Drawn once here so the starting state (cropTen true, rain-fed) is visible before any
        // click; otherwise neither pill would show as chosen.
        paintPick();

        cropKg = field(c, "وزن المحصول (كجم)");
        cropPrice = field(c, "سعر الكيلو (جنيه) — اختياري");
        TextView go = button("احسب زكاة المحصول", C.PRIMARY, 0xFFFFFFFF);
        go.setOnClickListener(v -> computeCrop());
        c.addView(go, lp(0, 12, 0, 10));
        cropResult = text("", 14, C.INK, Typeface.BOLD);
        cropResult.setGravity(Gravity.RIGHT); cropResult.setLineSpacing(0, 1.5f);
        c.addView(cropResult);
        return c;
    }

    /**
     * Clickable, centered label used as a two-way toggle; the caller sets its colors through
     * paintPick.
     */
    private TextView pill(String s) {
        TextView t = text(s, 12, C.INK, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(C.dp(this, 8), C.dp(this, 10), C.dp(this, 8), C.dp(this, 10));
        t.setClickable(true);
        return t;
    }

    /**
     * Exactly one pill gets the fixed selected fill with white text, and the other gets a neutral
     * fill picked by C.dark with C.INK text. Any throwable is swallowed, so a failed redraw leaves
     * the previous look while cropTen has still changed.
     */
    private void paintPick() {
        try {
            cropTenBtn.setBackground(C.round(cropTen ? C.GREEN : (C.dark ? 0xFF16283A : 0xFFF3F0E9), 12, this));
            cropTenBtn.setTextColor(cropTen ? Color.WHITE : C.INK);
            cropHalfBtn.setBackground(C.round(cropTen ? (C.dark ? 0xFF16283A : 0xFFF3F0E9) : C.GREEN, 12, this));
            cropHalfBtn.setTextColor(cropTen ? C.INK : Color.WHITE);
        } catch (Throwable ignored) {}
    }

    /**
     * Adds a bold label and then a single-line numeric input under it to box, and returns the
     * input so callers can read it later; an empty input shows the hint and parses as 0.
     */
    private EditText field(LinearLayout box, String label) {
        TextView l = text(label, 13, C.MUTED, Typeface.BOLD);
        l.setGravity(Gravity.RIGHT);
        box.addView(l, lp(0, 8, 0, 4));
        EditText e = new EditText(this);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); // numeric, decimal
        e.setTextSize(16); e.setSingleLine(true);
        e.setTextColor(C.INK); e.setHintTextColor(C.hint());
        e.setHint("0");
        e.setBackground(C.cardBg(this));
        e.setPadding(C.dp(this, 14), C.dp(this, 10), C.dp(this, 14), C.dp(this, 10));
        box.addView(e, lp(0, 0, 0, 0));
        return e;
    }

    /** Parse a possibly-Arabic-digit, comma-separated number. */
    static double num(String s) {
        // Missing text counts as 0, the same as an empty field.
        if (s == null) return 0;
        StringBuilder b = new StringBuilder();
        // Keeps only digits, separators and minus signs; any other character is dropped, so "12
        // جم" reads as 12.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Arabic-Indic and Extended Arabic-Indic digits map to ASCII by their offset from
            // zero, so "٢٥" becomes "25"; '.', ',' and the Arabic decimal sign '٫' become '.', so
            // "1,5" and "١٫٥" are 1.5.
            if (c >= 0x0660 && c <= 0x0669) b.append((char) ('0' + (c - 0x0660)));
            else if (c >= 0x06F0 && c <= 0x06F9) b.append((char) ('0' + (c - 0x06F0)));
            else if (c >= '0' && c <= '9') b.append(c);
            else if (c == '.' || c == ',' || c == '\u066B') b.append('.');
            else if (c == '-') b.append('-');
        }
        // A string that does not parse, such as one that is empty after filtering or has two
        // separators, gives 0 instead of an error.
        try { return Double.parseDouble(b.toString()); } catch (Throwable ex) { return 0; }
    }

    /**
     * Locale.ROOT keeps ASCII digits with comma grouping and two decimals, for example 1250
     * becomes "1,250.00".
     */
    private static String money(double v) {
        return String.format(Locale.ROOT, "%,.2f", v);
    }

    /**
     * Same as money but with one decimal, for example 61.2 becomes "61.2".
     */
    private static String kg(double v) {
        return String.format(Locale.ROOT, "%,.1f", v);
    }

    /**
     * Reads all seven inputs, values the metals at the entered prices, picks a nisab, then writes
     * either a prompt or the zakat plus an itemised breakdown into result.
     */
    private void compute() {
        double c = num(cash.getText().toString());
        double gW = num(goldG.getText().toString());
        double gP = num(goldPrice.getText().toString());
        double sW = num(silverG.getText().toString());
        double sP = num(silverPrice.getText().toString());
        double tr = num(trade.getText().toString());
        double dd = num(debts.getText().toString());

        double goldVal = gW * gP;
        double silverVal = sW * sP;
        double total = c + goldVal + silverVal + tr - dd;
        // Debts larger than the assets clamp the total to 0 rather than leaving it negative.
        if (total < 0) total = 0;

        // Nisab = 85g gold or 595g silver, valued at the prices you entered.
        double nisabGold = gP > 0 ? 85 * gP : 0;
        double nisabSilver = sP > 0 ? 595 * sP : 0;
        double nisab;
        // Prices 3000 for gold and 40 for silver give 255,000 and 23,800, so the nisab is 23,800.
        // With only a gold price, max(255,000, 0) picks the one that is set.
        if (nisabGold > 0 && nisabSilver > 0) nisab = Math.min(nisabGold, nisabSilver);
        else nisab = Math.max(nisabGold, nisabSilver);

        StringBuilder b = new StringBuilder();
        // Without any metal price there is no threshold, so only a prompt is shown, plus the total
        // if it is positive.
        if (nisab <= 0) {
            b.append("الزكاة: لسه محتاج سعر جرام الذهب أو الفضة عشان أحدد النصاب.");
            if (total > 0) b.append("\n\nاللي كتبته: ").append(money(total)).append(" جنيه، بس مفيش نصاب من غيره.");
            result.setText(b.toString());
            return;
        }
        // A total exactly equal to the nisab is still due.
        if (total < nisab) {
            b.append("الزكاة الواجبة: صفر جنيه\n");
            b.append("المجموع أقل من النصاب، فمفيش زكاة النهاردة.");
        } else {
            // Rate is applied to the whole total: 50,000 gives 1,250.00.
            double zakat = total * 0.025;
            b.append("الزكاة الواجبة: ").append(money(zakat)).append(" جنيه");
        }
        // Cash is always listed; the other lines appear only when positive.
        b.append("\n\nالنقود: ").append(money(c)).append(" جنيه\n");
        if (gW > 0) b.append("الذهب (").append(money(gW)).append(" جم): ")
                .append(money(goldVal)).append(" جنيه\n");
        if (sW > 0) b.append("الفضة (").append(money(sW)).append(" جم): ")
                .append(money(silverVal)).append(" جنيه\n");
        if (tr > 0) b.append("عروض التجارة: ").append(money(tr)).append(" جنيه\n");
        if (dd > 0) b.append("ديون تُخصم: ").append(money(dd)).append(" جنيه\n");
        b.append("المجموع الزكوي: ").append(money(total)).append(" جنيه\n")
         .append("النصاب: ").append(money(nisab)).append(" جنيه");
        result.setText(b.toString());
    }

    /** Nisab of cereals/fruit = 5 awsuq ≈ 612 kg of the yield. */
    static final double CROP_NISAB_KG = 612;

    /**
     * Reads weight and an optional price, checks weight and then nisab, and reports the share in
     * kilograms, adding its value when a price is given.
     */
    private void computeCrop() {
        double kg = num(cropKg.getText().toString());
        double price = num(cropPrice.getText().toString());
        StringBuilder b = new StringBuilder();
        // Zero, negative or unreadable weight asks for input and leaves the result unchanged apart
        // from that prompt.
        if (kg <= 0) { cropResult.setText("اكتب وزن المحصول بالكيلو."); return; }
        // The threshold is inclusive: 612 kg is due, 611.9 kg is not.
        if (kg < CROP_NISAB_KG) {
            b.append("الزكاة: صفر\nالمحصول أقل من النصاب، والنصاب ٦١٢ كجم (خمسة أوسق).");
            cropResult.setText(b.toString());
            return;
        }
        // Rate comes from the pill state at click time: 1000 kg gives 100.0 kg rain-fed or 50.0 kg
        // with paid irrigation.
        double due = cropTen ? 0.10 * kg : 0.05 * kg;
        b.append("الواجب: ").append(kg(due)).append(" كجم من المحصول\n")
         .append("(").append(cropTen ? "العُشر ١٠٪" : "نصف العُشر ٥٪")
         .append(" من ").append(kg(kg)).append(" كجم)");
        // Price only converts the share to money: 100 kg at 10 gives 1,000.00; a zero or missing
        // price skips this line.
        if (price > 0) b.append("\nوقيمته بالجنيه: ").append(money(due * price)).append(" جنيه");
        cropResult.setText(b.toString());
    }

    /**
     * Returns true to BaseActivity; each buildContent call creates new empty inputs and reassigns
     * the view fields, while cropTen keeps its value and paintPick redraws it.
     */
    @Override protected boolean canRebuild() { return true; }
}
