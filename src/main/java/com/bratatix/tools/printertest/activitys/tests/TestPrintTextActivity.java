/*
 * Prints editable multilingual text with one of two command sets chosen by radio buttons. The
 * ESC/POS path encodes the whole text in the chosen encoding and writes it raw after
 * multibyte-mode commands. The JPL path converts the paper size from millimetres to dots at the
 * chosen DPI and draws each line as plain text on one page, printing one copy. Clicking a
 * command-set button shows or hides the JPL options. Any exception is shown in tvInfo.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.lvrenyang.dsio.DSByteArrayListIO;
import com.lvrenyang.dsprint.DSLabelJPL;
import com.lvrenyang.dsprint.DSPos;

public class TestPrintTextActivity extends AppCompatActivity implements View.OnClickListener {

    private RadioButton radioButtonEncodingUTF8;
    private RadioButton radioButtonEncodingGBK;
    private RadioButton radioButtonCmdSetESCPOS;
    private RadioButton radioButtonCmdSetJPL;
    private LinearLayout linearLayoutCmdSetJPLOptions;
    private RadioButton radioButtonDPI203;
    private RadioButton radioButtonDPI300;
    private EditText editTextPaperWidth;
    private EditText editTextPaperHeight;
    private EditText editTextContent;
    private Button buttonPrint;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_print_text_activity_layout);

        radioButtonEncodingUTF8 = findViewById(R.id.radioButtonEncodingUTF8);
        radioButtonEncodingGBK = findViewById(R.id.radioButtonEncodingGBK);
        radioButtonCmdSetESCPOS = findViewById(R.id.radioButtonCmdSetESCPOS);
        radioButtonCmdSetJPL = findViewById(R.id.radioButtonCmdSetJPL);
        linearLayoutCmdSetJPLOptions = findViewById(R.id.linearLayoutCmdSetJPLOptions);
        radioButtonDPI203 = findViewById(R.id.radioButtonDPI203);
        radioButtonDPI300 = findViewById(R.id.radioButtonDPI300);
        editTextPaperWidth = findViewById(R.id.editTextPaperWidth);
        editTextPaperHeight = findViewById(R.id.editTextPaperHeight);
        editTextContent = findViewById(R.id.editTextContent);
        buttonPrint = findViewById(R.id.buttonPrint);
        tvInfo = findViewById(R.id.tvInfo);

        // Each sample line ends with \n, which the JPL path uses to split the text into separately
        // drawn lines.
        editTextContent.setText("0123456789\n" +
                "abcdefghijklmnopqrstuvwxyz\n" +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ\n" +
                "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u2227\u039c\u039d\u039e\u039f\u220f\u03a1\u2211\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9\n" +
                "\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9\n" +
                "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\n" +
                "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\n" +
                "\u3041\u3043\u3045\u3047\u3049\u304b\u304d\u304f\u3051\u3053\u3093\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3063\u3066\u3068\u3090\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u3091\u307e\u307f\u3080\u3081\u3082\u3083\u3085\u3087\u308e\u3092\n" +
                "\u30a1\u30a3\u30a5\u30f4\u30a7\u30a9\u30ab\u30f5\u30ad\u30af\u30b1\u30f6\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c3\u30c6\u30c8\u30f0\u30f3\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30f1\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e5\u30e7\u30ee\u30f2\n" +
                "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\n" +
                "\ud55c\uc138\uacc4\ub97c \ub193\uace0 \ub9d0\ud558\uba74 \ub2f9\uc2e0\uc740 \ud55c \uc0ac\ub78c\uc774\uc9c0\ub9cc,\ub2e8 \ud55c\uc0ac\ub78c\uc744 \ub193\uace0 \ub9d0\ud558\uba74 \ub2f9\uc2e0\uc740 \uadf8\ub77c\uc0bc\uc758 \uc138\uacc4\uc785\ub2c8\ub2e4.\n");

        radioButtonCmdSetESCPOS.setOnClickListener(this);
        radioButtonCmdSetJPL.setOnClickListener(this);
        buttonPrint.setOnClickListener(this);
        // performClick checks the ESC/POS button and runs onClick, so the JPL options start
        // hidden.
        radioButtonCmdSetESCPOS.performClick();

        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PrintUtils.removeTextViewInfo(tvInfo);
    }

    @Override
    public void onClick(View v) {
        if (v == radioButtonCmdSetESCPOS) {
            linearLayoutCmdSetJPLOptions.setVisibility(View.GONE);
        } else if (v == radioButtonCmdSetJPL) {
            linearLayoutCmdSetJPLOptions.setVisibility(View.VISIBLE);
        } else if (v == buttonPrint) {
            // If neither encoding is checked, this path sends only the feed commands and no text.
            if (radioButtonCmdSetESCPOS.isChecked()) {
                try {
                    DSByteArrayListIO io = new DSByteArrayListIO();
                    io.Open();
                    {
                        byte[] multiByteData = null;

                        if (radioButtonEncodingUTF8.isChecked()) {
                            multiByteData = editTextContent.getText().toString().getBytes("UTF-8");
                            DSPos.SetMultiByteMode(io);
                            // Encoding code 1 is used with UTF-8 bytes and 0 with GBK bytes, as
                            // the two branches pair them.
                            DSPos.SetMultiByteEncoding(io, 1);
                            io.Write(multiByteData, 0, multiByteData.length);
                        } else if (radioButtonEncodingGBK.isChecked()) {
                            multiByteData = editTextContent.getText().toString().getBytes("GBK");
                            DSPos.SetMultiByteMode(io);
                            DSPos.SetMultiByteEncoding(io, 0);
                            io.Write(multiByteData, 0, multiByteData.length);
                        }

                        DSPos.FeedDots(io, 0);
                        // Feeds 160 dots after the text.
                        DSPos.FeedDots(io, 160);
                    }
                    PrintUtils.sendData(this, io.GetWriteBufferByteArray());
                } catch (Throwable e) {
                    tvInfo.setText(e.toString());
                }
            } else if (radioButtonCmdSetJPL.isChecked()) {
                try {
                    // Non-numeric paper sizes throw here and are reported by the catch.
                    int paperWidthMm = Integer.parseInt(editTextPaperWidth.getText().toString());
                    int paperHeightMm = Integer.parseInt(editTextPaperHeight.getText().toString());
                    // Any state other than 203 checked is treated as 300 DPI.
                    int dpiItem = radioButtonDPI203.isChecked() ? 203 : 300;
                    // split drops trailing empty strings, so the final newline does not produce an
                    // empty last line.
                    String[] lines = editTextContent.getText().toString().split("\n");

                    DSByteArrayListIO io = new DSByteArrayListIO();
                    io.Open();
                    {
                        String multiByteEncoding = null;
                        if (radioButtonEncodingUTF8.isChecked()) {
                            multiByteEncoding = "UTF-8";
                            // The same multibyte commands are written ahead of the JPL page so the
                            // printer decodes the line bytes in that encoding.
                            DSPos.SetMultiByteMode(io);
                            DSPos.SetMultiByteEncoding(io, 1);
                        } else if (radioButtonEncodingGBK.isChecked()) {
                            multiByteEncoding = "GBK";
                            DSPos.SetMultiByteMode(io);
                            DSPos.SetMultiByteEncoding(io, 0);
                        }

                        // Millimetres become dots as mm / 25.4 * dpi, rounded; 58 mm at 203 DPI
                        // gives 463.54, which rounds to 464.
                        int labelWidthDots = (int) Math.round(1.0 * paperWidthMm / 25.4 * dpiItem);
                        int labelHeighthDots = (int) Math.round(1.0 * paperHeightMm / 25.4 * dpiItem);

                        {
                            DSLabelJPL.PageBegin(io, 0, 0, labelWidthDots, labelHeighthDots, 0);

                            for (int i = 0; i < lines.length; i++) {
                                int xPosDots = 0;
                                // Lines are placed 30 dots apart from the top edge, so line i sits
                                // at y = 30 * i; the third line is at 60.
                                int yPosDots = 0 + i * 30;
                                int moveDots = 24;
                                int printLineMode = 0;///< 打印模式
                                // With no encoding selected multiByteEncoding is null, and
                                // getBytes(null) throws NullPointerException, which the catch
                                // reports.
                                byte[] bline = lines[i].getBytes(multiByteEncoding);
                                DSLabelJPL.DrawPlainText(io, xPosDots, yPosDots, moveDots, printLineMode, bline);
                            }

                            int copyNo = 1;
                            // Ends the page and prints it once.
                            DSLabelJPL.PagePrint(io, copyNo);
                        }
                    }
                    PrintUtils.sendData(this, io.GetWriteBufferByteArray());
                } catch (Throwable e) {
                    tvInfo.setText(e.toString());
                }
            }
        }
    }
}
