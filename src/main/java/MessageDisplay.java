/*
 * Opens a 500 by 500 window with a scrolling text area placed by absolute bounds; the area sits in
 * a static field, so each new instance replaces the one other code reaches.
 */
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MessageDisplay extends JFrame {

	private static final long serialVersionUID = 1L;
	public static JTextArea ta;
	private JScrollPane sp;
	
	public MessageDisplay(){
		setTitle("訊息視窗");
		JPanel jp = new JPanel();
		setSize(500, 500);
		jp.setLayout(null);

		ta = new JTextArea("123"); // performed actions
		sp = new JScrollPane ( ta ); 
		sp.setBounds( 10, 10, 480, 450);
		 
		jp.add(sp, null);
		setContentPane(jp);
		setVisible(true);
	}

}
