/*
 * Builds and runs a Swing settings window that loads the current settings from Config, shows them
 * in form fields, and writes them back through Config.updateConfigFile when the save button is
 * pressed. The constructor first creates and lays out every component in initComponents, then
 * fills each field from the Config instance. Edits live only in the widgets until save gathers
 * them all into one PropertiesConfiguration. The two folder buttons open a directory chooser that
 * rewrites only its own text field. main sets the system look and feel before it creates the frame
 * on the Swing event thread.
 */
package zalnovo.gui.config;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import zalnovo.Config;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A one-shot form: values are read from Config once, in the constructor, and nothing tracks which
 * fields changed. A change made to the settings file while the window is open is not shown until a
 * new frame is built, and pressing save overwrites it with the form's values.
 */
public class ConfigFrame extends JFrame {

    /**
     * Obtained from Config.getInstance() in the constructor and used both to fill the form and, on
     * save, to write the new values. Being final, it must be set in every constructor path before
     * the constructor ends.
     */
    private final Config config;
    private JTextField configFileField;
    private JLabel configFileLabel;
    private JButton dbPathButton;
    private JTextField dbPathField;
    private JTextField feedFileField;
    private JLabel feedFileLabel;
    private JButton flvPathButton;
    private JTextField flvPathField;
    private JTextField idField;
    private JLabel idLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JCheckBox lowDownloadCheckBox;
    /**
     * Read-only help text that lists the placeholders a file name pattern may use; it sits under
     * namePatternField, which holds the pattern that is actually saved.
     */
    private JTextArea namePatternArea;
    private JTextField namePatternField;
    private JLabel namePatternLabel;
    private JScrollPane namePatternScroll;
    /**
     * Masked input; its content is read as a char array on save, not through getText.
     */
    private JPasswordField passField;
    private JLabel passLabel;
    private JTextField replaceFromField;
    private JLabel replaceFromLabel;
    private JTextField replaceToField;
    private JLabel replaceToLabel;
    private JSpinner retrySpinner;
    private JButton saveButton;
    private JSpinner waitSpinner;

    /**
     * Creates new form ConfigFrame
     */
    public ConfigFrame() {
        // Must run first: every component field is null until initComponents creates it, so any
        // setText before this line would throw a NullPointerException.
        initComponents();
        // These two paths come from static Config methods, so they are shown before the instance
        // is fetched; both fields are read-only and only tell the user where the files are.
        configFileField.setText(Config.getConfigfile().getAbsolutePath());
        feedFileField.setText(Config.getFeedUrlFile().getAbsolutePath());
        // Fetched here because every line below reads a setting from the instance.
        config = Config.getInstance();
        idField.setText(config.getNicoMail());
        passField.setText(config.getNicoPassword());

        // "path.db" holds the DB folder, and getDbFile adds the file name to it. The form shows
        // that folder, for example "/home/u/nico/db" for "/home/u/nico/db/history", and saving
        // writes it back under "path.db", so a round trip keeps the DB where it was.
        dbPathField.setText(FilenameUtils.getFullPathNoEndSeparator(config.getDbFile()));
        flvPathField.setText(config.getSrcSaveDir());
        namePatternField.setText(config.getFileNamePattern());
        // setText leaves the caret at the end of the help text, which can scroll the pane to its
        // last lines; moving the caret to 0 keeps the first placeholder line in view when the
        // window opens.
        namePatternArea.setCaretPosition(0);

        replaceFromField.setText(config.getFileNameReplaceFrom());
        replaceToField.setText(config.getFileNameReplaceTo());

        // The spinners use Swing's default number model, and no minimum or maximum is set here.
        // Whatever integer the user enters is later saved as its decimal text, so 3 becomes "3".
        waitSpinner.setValue(config.getWaitTime());
        retrySpinner.setValue(config.getMaxRetry());

        // Shown as a check box and saved under "download.low" as "true" or "false".
        lowDownloadCheckBox.setSelected(config.needLowFile());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        configFileField = new JTextField();
        feedFileField = new JTextField();
        configFileLabel = new JLabel();
        feedFileLabel = new JLabel();
        jLabel5 = new JLabel();
        jPanel2 = new JPanel();
        idLabel = new JLabel();
        passLabel = new JLabel();
        idField = new JTextField();
        passField = new JPasswordField();
        jPanel4 = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        dbPathField = new JTextField();
        flvPathField = new JTextField();
        dbPathButton = new JButton();
        flvPathButton = new JButton();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        waitSpinner = new JSpinner();
        retrySpinner = new JSpinner();
        lowDownloadCheckBox = new JCheckBox();
        jPanel5 = new JPanel();
        saveButton = new JButton();
        jPanel6 = new JPanel();
        namePatternField = new JTextField();
        namePatternScroll = new JScrollPane();
        namePatternArea = new JTextArea();
        namePatternLabel = new JLabel();
        replaceFromLabel = new JLabel();
        replaceToLabel = new JLabel();
        replaceFromField = new JTextField();
        replaceToField = new JTextField();

        // Closing the window ends the whole JVM, not just this frame, and edits that were not
        // saved are dropped without a prompt.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("ZalnoVo - コンフィグ設定");
        // Together with pack() at the end of this method, the window keeps exactly the preferred
        // size that the layouts compute.
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createTitledBorder("情報"));

        // The config and feed file fields are display only; the label below tells the user to edit
        // mylists and feeds in those files with a text editor, because this form has no fields for
        // them.
        configFileField.setEditable(false);

        feedFileField.setEditable(false);

        configFileLabel.setText("コンフィグ,マイリスト");

        feedFileLabel.setText("フィード(RSS)");

        jLabel5.setText("マイリスト、フィードの設定は上記のファイルを直接エディタで開いて編集してください");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Two columns, labels then fields, plus a full-width row for the hint label. Each field
        // has DEFAULT_SIZE as its minimum, 376 as its preferred width and Short.MAX_VALUE as its
        // maximum, so it can widen to match the widest panel in the window.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(configFileLabel)
                    .add(feedFileLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(feedFileField, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .add(configFileField, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)))
            .add(jPanel1Layout.createSequentialGroup()
                .add(jLabel5)
                .addContainerGap())
        );
        // BASELINE groups line each label up with the text of its field, and the rows are stacked
        // top to bottom with the standard related gap between them.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(configFileField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(configFileLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(feedFileField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(feedFileLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel5)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(BorderFactory.createTitledBorder("ニコニコ動画アカウント"));

        idLabel.setText("ID(メールアドレス)");

        passLabel.setText("パスワード");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Uses the same label-column, field-column pattern as the information panel; 377 is the
        // preferred width of the ID and password fields.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(idLabel)
                    .add(passLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(passField, GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE)
                    .add(idField, GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE)))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(idLabel)
                    .add(idField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(passLabel)
                    .add(passField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        jPanel4.setBorder(BorderFactory.createTitledBorder("保存先"));

        jLabel3.setText("履歴DB");

        jLabel4.setText("動画ファイル");

        dbPathButton.setText("...");
        // The anonymous listener only forwards the click to a private handler. Each folder button
        // is wired in the same way, differing only in which text field it passes on.
        dbPathButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dbPathButtonActionPerformed(evt);
            }
        });

        flvPathButton.setText("...");
        flvPathButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                flvPathButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // Three columns: labels, path fields, and the "..." buttons. TRAILING alignment keeps the
        // buttons and fields lined up on the right edge.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel4Layout.createSequentialGroup()
                .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel4)
                    .add(jLabel3))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, dbPathField, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, flvPathField, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, flvPathButton)
                    .add(GroupLayout.TRAILING, dbPathButton)))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel4Layout.createSequentialGroup()
                .add(jPanel4Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(dbPathButton)
                    .add(dbPathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(flvPathButton)
                    .add(flvPathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        jPanel3.setBorder(BorderFactory.createTitledBorder("動作"));

        jLabel1.setText("ダウンロード間隔(秒)");

        jLabel2.setText("失敗時リトライ回数");

        lowDownloadCheckBox.setText("エコノミー動画をダウンロードする");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The inner parallel group is created with resizable set to false, so the two
        // label-spinner rows keep their preferred width. waitSpinner is fixed at 46 pixels. The
        // check box follows after a fixed 18-pixel gap, and the trailing container gap takes any
        // extra width.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(waitSpinner, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(retrySpinner)))
                .add(18, 18, 18)
                .add(lowDownloadCheckBox)
                .addContainerGap(124, Short.MAX_VALUE))
        );
        // The economy check box shares a baseline with the first spinner row, so it lines up with
        // the download interval and not the retry count.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(waitSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lowDownloadCheckBox))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(retrySpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        // A titled border with no title draws only a frame around the save button.
        jPanel5.setBorder(BorderFactory.createTitledBorder(""));

        saveButton.setText("保存");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // The container gap of at least 407 pixels before the button pushes it to the right edge
        // of the panel.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap(407, Short.MAX_VALUE)
                .add(saveButton))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.LEADING)
            .add(saveButton)
        );

        jPanel6.setBorder(BorderFactory.createTitledBorder("ファイル名規則"));

        namePatternArea.setColumns(20);
        namePatternArea.setEditable(false);
        namePatternArea.setRows(5);
        // Static help text in Japanese. It says that {title} is the video title and {id} the video
        // ID, and that {low} becomes "low" for an economy video and an empty string otherwise,
        // followed by two sample patterns. This class does not expand the placeholders; it only
        // stores the pattern under "savefilename.pattern".
        namePatternArea.setText("{title}: 動画タイトル\n{id}: ニコニコ動画ID\n{low}: エコノミー動画であれば\"low\"の文字列、通常動画は空文字列\n【具体例】\n[{id}]{title} (さきゅばす互換)\n{id}{low}_{title} (NicoCache互換)");
        namePatternScroll.setViewportView(namePatternArea);

        namePatternLabel.setText("命名規則");

        replaceFromLabel.setText("置換対象文字");

        replaceToLabel.setText("この文字に置換");

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel6Layout.createSequentialGroup()
                .add(jPanel6Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(namePatternScroll, GroupLayout.DEFAULT_SIZE, 452, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jPanel6Layout.createSequentialGroup()
                        .add(namePatternLabel)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(namePatternField, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE))
                    .add(jPanel6Layout.createSequentialGroup()
                        .add(jPanel6Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(replaceToLabel)
                            .add(replaceFromLabel))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel6Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(replaceFromField, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
                            .add(replaceToField, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // The help pane has a fixed preferred height of 71, enough to show part of its text; the
        // rest is reached by scrolling.
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel6Layout.createSequentialGroup()
                .add(jPanel6Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(namePatternField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(namePatternLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(namePatternScroll, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel6Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(replaceFromLabel)
                    .add(replaceFromField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel6Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(replaceToLabel)
                    .add(replaceToField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the six panels top to bottom in this order: information, account, save locations,
        // file name rules, behaviour, save button.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // All panels sit in one parallel group with a maximum of Short.MAX_VALUE, so each one
        // widens to the width of the widest panel and their borders line up.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame from the preferred sizes above; because the frame is not resizable, this
        // is its final size.
        pack();
    }

    /**
     * Only fills the DB folder field; nothing is written until save is pressed.
     */
    private void dbPathButtonActionPerformed(ActionEvent evt) {
        setPathField(dbPathField);
    }

    private void flvPathButtonActionPerformed(ActionEvent evt) {
        setPathField(flvPathField);
    }

    /**
     * Builds a fresh PropertiesConfiguration holding every value the form edits, so a save always
     * sends all ten keys, not just the fields that changed. Key names here must match the ones
     * Config reads back, or a saved value will silently not take effect.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        // The new configuration is not tied to any file; it only carries the form's values to
        // Config.updateConfigFile, which decides how they reach disk.
        PropertiesConfiguration p = new PropertiesConfiguration();
        p.setProperty("nicovideo.mail", idField.getText());
        // getPassword returns a char array; String.valueOf turns those characters into the text
        // itself, whereas calling toString on the array would give an identity string such as
        // "[C@…".
        p.setProperty("nicovideo.password", String.valueOf(passField.getPassword()));

        // Saves exactly the folder text from the field; if the user typed a path, it is stored as
        // typed, without a check that the folder exists.
        p.setProperty("path.db", dbPathField.getText());
        p.setProperty("path.savefile", flvPathField.getText());
        p.setProperty("savefilename.pattern", namePatternField.getText());
        p.setProperty("savefilename.replace.from", replaceFromField.getText());
        p.setProperty("savefilename.replace.to", replaceToField.getText());

        // getValue returns the spinner's number object, and toString gives its decimal text, so a
        // wait of 5 seconds is stored as "5".
        p.setProperty("download.wait", waitSpinner.getValue().toString());
        p.setProperty("download.retry", retrySpinner.getValue().toString());
        // Boolean.toString writes "true" when the box is ticked and "false" otherwise.
        p.setProperty("download.low", Boolean.toString(lowDownloadCheckBox.isSelected()));
        try {
            config.updateConfigFile(p);
            JOptionPane.showMessageDialog(this, Config.getConfigfile().getAbsolutePath() + "\nを更新しました");
        } catch (ConfigurationException ex) {
            // The dialog shows only a fixed message, so the exception and its stack trace are kept
            // in the log at SEVERE for diagnosis.
            Logger.getLogger(ConfigFrame.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    "保存に失敗しました", "エラー",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shared by both folder buttons. The chooser opens at the folder currently in the field and
     * allows only directories. Only APPROVE_OPTION rewrites the field, with the absolute path; on
     * cancel or error the field keeps its old text.
     */
    private void setPathField(JTextField field) {
        JFileChooser fc = new JFileChooser(field.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int ret = fc.showDialog(this, "選択");
        if (ret == JFileChooser.APPROVE_OPTION) {
            field.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Must come before any component is created, because Swing components take their look when
        // they are built; components made earlier would keep the old look.
        setLookAndFeel();

        /*
         * Create and display the form
         */
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ConfigFrame().setVisible(true);
            }
        });
    }

    /**
     * Switches to the platform's native look. If setting it throws, the exception is swallowed and
     * the look that was already set stays active, so startup continues.
     */
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }
    }
}
