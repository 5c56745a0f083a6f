package org.renveno.hc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renveno.ctrl.Controller;
import org.renveno.gui.InputDialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Configuration dialog: the hcConfig as JSON text. OK accepts only a valid, changed text (every
 * entry a field of hcConfig that reads back as written); restricted, the text is read-only, the
 * admin password masked, and OK closes as cancel.
 */
public class hcDlgConfig extends InputDialog
	{
	private static final Gson GSON = Controller.GSON;
	private final JTextArea txtConfig = new JTextArea(30, 60);
	private final boolean mRestricted;
	private String mOriginal = null;
	private hcConfig mConfig = null;

	public hcDlgConfig(java.awt.Frame parent, boolean modal, boolean restricted)
		{
		super(parent, modal);
		// Modal whatever the argument, since the caller reads getResult() right after showing it.
		setModal(true);
		mRestricted = restricted;
		setTitle(restricted ? "Configuration (read only)" : "Configuration");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		txtConfig.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txtConfig.setEditable(!restricted);
		JButton btOK = new JButton("OK");
		btOK.addActionListener(e -> onOK());
		JButton btCancel = new JButton("Cancel");
		btCancel.addActionListener(e -> cancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btOK);
		buttons.add(btCancel);
		getContentPane().add(new JScrollPane(txtConfig), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		}

	/**
	 * Shows the configuration; the dialog works on a copy.
	 */
	public void setConfig(hcConfig cfg)
		{
		mOriginal = GSON.toJson(cfg);
		mConfig = GSON.fromJson(mOriginal, hcConfig.class);
		hcConfig shown = GSON.fromJson(mOriginal, hcConfig.class);
		if (mRestricted && shown.pwd_admin != null)
			shown.pwd_admin = "********";
		txtConfig.setText(GSON.toJson(shown));
		txtConfig.setCaretPosition(0);
		}

	public hcConfig getConfig()
		{
		return mConfig;
		}

	/**
	 * Returns the name of the first entry of in that is not a field of def, is null where def is not,
	 * or does not read back as written (out), or null when there is none.
	 */
	private static String check(JsonElement in, JsonElement out, JsonElement def, String name)
		{
		if (!in.isJsonObject() || !def.isJsonObject())
			{
			// Values compare as text too, so that NaN and quoted numbers pass
			boolean same = (in.isJsonPrimitive() && out.isJsonPrimitive()) ? in.equals(out) || in.getAsString().equals(out.getAsString())
					: in.equals(out) && (!in.isJsonNull() || def.isJsonNull());
			return same ? null : name;
			}
		for (Map.Entry<String, JsonElement> e : in.getAsJsonObject().entrySet())
			{
			String key = name.isEmpty() ? e.getKey() : name + "." + e.getKey();
			if (!def.getAsJsonObject().has(e.getKey()))
				return key;
			String bad = check(e.getValue(), out.getAsJsonObject().get(e.getKey()), def.getAsJsonObject().get(e.getKey()), key);
			if (bad != null)
				return bad;
			}
		return null;
		}

	private void onOK()
		{
		if (mRestricted)
			{
			cancel();
			return;
			}
		hcConfig cfg;
		try
			{
			JsonElement tree = JsonParser.parseString(txtConfig.getText());
			cfg = GSON.fromJson(tree, hcConfig.class);
			if (cfg == null)
				throw new JsonParseException("empty text");
			// Gson skips unknown names and reads an unknown enum constant as null: both are errors here
			String bad = check(tree, GSON.toJsonTree(cfg), GSON.toJsonTree(new hcConfig()), "");
			if (bad != null)
				throw new JsonParseException("invalid entry " + bad);
			}
		catch (JsonParseException ex)
			{
			// The dialog stays open so the text can be corrected.
			JOptionPane.showMessageDialog(this, "Bad configuration values:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
			}
		if (GSON.toJson(cfg).equals(mOriginal))
			cancel();
		else
			{
			mConfig = cfg;
			accept();
			}
		}
	}
