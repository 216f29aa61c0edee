package sw.programme.endecloudserverlauncher.listener;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.util.IconUtil;
import sw.programme.endecloudserverlauncher.util.VersionUtil;

/**
 * 關於 Action 監聽者
 */
public class AboutActionListener implements ActionListener {

    /**
     * 記錄工具
     */
    private final Logger logger = LoggerFactory.getLogger(AboutActionListener.class);

    /**
     * 視窗
     */
    private final JFrame frame;

    /**
     * 年度日期格式
     */
    private final static SimpleDateFormat yearDateFormat = new SimpleDateFormat("y");

    /**
     * 關於 Action 監聽者
     * @param frame 視窗
     */
    public AboutActionListener(JFrame frame) {
        // The frame only parents the dialog; with a null frame JOptionPane falls back to its
        // default owner.
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any failure while building or showing the dialog is logged and swallowed, so the menu
        // action never throws.
        try {
            // 取得 EnDeCloud 版本
            String serverVersion = VersionUtil.getServerVersion();
            // The year comes from yearDateFormat, whose pattern "y" formats the full year number
            // of the current date.
            String editorPaneStr = "<html><body style=\"font-family: Verdana, Helvetica, sans-serif;\">" +
                    "<div style=\"font-size: 10px; font-weight: bold; padding-top: 5px; padding-bottom: 5px;\">Nordlicht EnDeCloud</div>" +
                    "<div style=\"font-size: 10px;\"><div>Version  " + serverVersion + "</div>" +
                    "<br/><div>Copyright © " + yearDateFormat.format(new Date()) + " Nordlicht Co., Ltd. All Rights Reserved.</div>" +
                    "<div><a href=\"https://www.nordlicht.example\">https://www.nordlicht.example</a></div>" +
                    "<br/></div></body></html>";
            // As text/html the anchor renders as a live link; the pane must be non-editable
            // because JEditorPane only fires hyperlink events then, and being non-opaque it takes
            // the dialog's background.
            JEditorPane editorPane = new JEditorPane("text/html", editorPaneStr);
            editorPane.setEditable(false);
            editorPane.setOpaque(false);
            editorPane.addHyperlinkListener((event) -> {
                // Only ACTIVATED, a click, opens the browser; the ENTERED and EXITED hover events
                // are ignored.
                if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        // A failure to open the browser is only logged, and the About dialog stays
                        // open.
                        Desktop.getDesktop().browse(new URI(event.getURL().toString()));
                    } catch (IOException | URISyntaxException ex) {
                        logger.error(ex.getMessage(), ex);
                        ex.printStackTrace();
                    }
                }
            });
            ImageIcon imageIcon = IconUtil.getAboutDialogIcon();
            // Modal, so this call blocks until the user closes the dialog.
            JOptionPane.showMessageDialog(frame, editorPane, "About", JOptionPane.INFORMATION_MESSAGE, imageIcon);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
