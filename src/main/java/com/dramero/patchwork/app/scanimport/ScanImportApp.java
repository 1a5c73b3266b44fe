/*
 * Shows a window for loading a JPEG scan, choosing two points on it, and splitting it into up to
 * three stacked cells, each keyed by an image ID typed into the Top, Middle and Bottom fields.
 * Loading hands the image to a ScanImportPanel, which stores the chosen points and builds the
 * processed image that Split cuts up. Split straightens the processed image so the line between
 * the two points is vertical. It then cuts cells above, between and below the points, trims each
 * cell to the aspect ratio of the fill image stored under its ID, and shows the results in a modal
 * AlignmentPanel dialog.
 */
package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.app.ApplicationProperties;
import com.dramero.patchwork.app.pipeline.LayerImagePrintable;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.ImageOutputLayerID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class ScanImportApp extends JFrame
{
	public static String TITLE = "Scan Import Application";

	private ScanImportPanel imagePanel;

	private JButton loadButton;

	private JButton splitButton;

	private JFileChooser fileChooser;

	private JTextField topTextField, middleTextField, bottomTextField;

	private AlignmentPanel alignmentPanel;
	
	private JDialog alignmentDialog;

	/**
	 * Single-thread executor; exit shuts it down before stopping the JVM.
	 */
	private final ExecutorService appThread = Executors.newSingleThreadExecutor();

	public static void main(String[] args)
	{
		// Properties are loaded and the arguments parsed before any UI exists, and the frame is
		// then built on the event dispatch thread; an exception from the constructor is only
		// printed.
		ApplicationProperties.load();
		ApplicationProperties.parseArgs(args);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					new ScanImportApp();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public ScanImportApp() throws HeadlessException
	{
		super(TITLE);

		fileChooser = new JFileChooser();
		// The chooser opens in the raw scan directory, and its filter passes names with a jpg
		// extension.
		fileChooser.setCurrentDirectory(RenderResourceIO.getInstance().getRawScanDir());
		fileChooser.setFileFilter(new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return ".jpg files";
			}

			@Override
			public boolean accept(File f)
			{
				return FileUtils.hasFileExtension(f.getName(), "jpg");
			}
		});

		alignmentPanel = new AlignmentPanel();
		// The dialog is modal and owned by this frame, so setVisible(true) in doSplit blocks until
		// the user closes it; setSize after pack replaces the packed size.
		alignmentDialog = new JDialog(this, true);
		alignmentDialog.setContentPane(alignmentPanel);
		alignmentDialog.pack();
		alignmentDialog.setSize(500, 500);

		// The title-bar close also goes through exit, so the whole JVM stops rather than only this
		// frame being disposed.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				exit();
			}
		});
		setContentPane(createContentPane());
		// This must run after createContentPane, because it reads the buttons, fields and image
		// panel built there.
		updateControlEnabling();

		pack();
		setSize(new Dimension(700, 600));
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void exit()
	{
		appThread.shutdownNow();
		System.exit(0);
	}

	private JComponent createContentPane()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createMainPanel(), BorderLayout.CENTER);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return panel;
	}

	private Component createButtonPanel()
	{
		loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				doLoad();
			}
		});

		splitButton = new JButton("Split");
		splitButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				doSplit();
			}
		});

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				exit();
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(loadButton);
		buttonPanel.add(splitButton);
		buttonPanel.add(closeButton);

		return buttonPanel;
	}

	private Component createMainPanel()
	{
		// The panel must exist before the lookup below; tab 0 is the Original scroll pane, whose
		// view is the raw image panel.
		imagePanel = new ScanImportPanel();
		// Clicks land on the image inside the Original tab, not on the tabbed pane itself.
		((JScrollPane)imagePanel.getComponentAt(0)).getViewport().getView().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A click may complete the pair of points, which is one of the conditions for
				// enabling Split.
				updateControlEnabling();
			}
		});

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		JScrollPane scrollPane = new JScrollPane(imagePanel);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(createTextEntryPanel(), BorderLayout.SOUTH);
		return panel;
	}

	private Component createTextEntryPanel()
	{
		// A JTextField fires action events only on Enter, so an ID typed by hand enables Split
		// after Enter or after another refresh such as a click.
		ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateControlEnabling();
			}
		};

		topTextField = new JTextField();
		topTextField.addActionListener(listener);

		middleTextField = new JTextField();
		middleTextField.addActionListener(listener);

		bottomTextField = new JTextField();
		bottomTextField.addActionListener(listener);

		JPanel panel = new JPanel(new BorderLayout(10, 0));

		JPanel labelPanel = new JPanel(new GridLayout(3, 1, 5, 5));
		labelPanel.add(new JLabel("Top:"));
		labelPanel.add(new JLabel("Middle:"));
		labelPanel.add(new JLabel("Bottom:"));

		JPanel textFieldPanel = new JPanel(new GridLayout(3, 1, 5, 5));
		textFieldPanel.add(topTextField);
		textFieldPanel.add(middleTextField);
		textFieldPanel.add(bottomTextField);

		panel.add(labelPanel, BorderLayout.WEST);
		panel.add(textFieldPanel, BorderLayout.CENTER);

		return panel;
	}

	private void updateControlEnabling()
	{
		// A field counts only when getImageID parses it. getProcessedImage builds the processed
		// image lazily when none is cached, so this check can trigger a full processing pass.
		// Split needs an ID, a processed image and exactly two points; the ID fields are enabled
		// once a processed image exists.
		boolean nonEmptyText = getImageID(topTextField.getText()) != null || getImageID(middleTextField.getText()) != null || getImageID(bottomTextField.getText()) != null;
		splitButton.setEnabled(nonEmptyText && imagePanel.getProcessedImage() != null && imagePanel.getChosenPoints().size() == 2);
		topTextField.setEnabled(imagePanel.getProcessedImage() != null);
		middleTextField.setEnabled(imagePanel.getProcessedImage() != null);
		bottomTextField.setEnabled(imagePanel.getProcessedImage() != null);
	}

	private void doLoad()
	{
		int result = fileChooser.showOpenDialog(this);
		if(result == JFileChooser.APPROVE_OPTION)
		{
			File file = fileChooser.getSelectedFile();
			BufferedImage image = null;
			try
			{
				// If the read fails, ImageIO either throws or returns null when no reader handles
				// the file. The panel then keeps its previous image, but the fields below are
				// still rewritten.
				image = ImageIO.read(file);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			if(image != null)
			{
				imagePanel.setRawScanImage(image);
			}

			String name = FileUtils.getFilenameWithoutExtension(file.getName());
			String stem = null;
			// The stem is the text before the first '-': "abc-02.jpg" gives "abc". A name with no
			// dash gives null, which clears all three fields.
			int splitIndex = name.indexOf('-');
			if(splitIndex != -1)
				stem = name.substring(0, splitIndex);
			topTextField.setText(stem);
			middleTextField.setText(stem);
			bottomTextField.setText(stem);

			updateControlEnabling();
		}
	}

	private void doSplit()
	{
		// Rotate processed image based on scan cell points

		List<Point> points = imagePanel.getChosenPoints();
		// The points are ordered by y so that topPoint has the smaller y. Split is enabled only
		// when exactly two points exist.
		Point topPoint;
		Point bottomPoint;
		if(points.get(0).y > points.get(1).y)
		{
			topPoint = points.get(1);
			bottomPoint = points.get(0);
		}
		else
		{
			topPoint = points.get(0);
			bottomPoint = points.get(1);
		}

		BufferedImage image = imagePanel.getProcessedImage();
		double dx = bottomPoint.x - topPoint.x;
		double dy = bottomPoint.y - topPoint.y;
		// Rotating by atan(dx/dy) about the top point puts the bottom point straight below it.
		// Example: top (100,50) and bottom (110,250) give dx 10, dy 200 and an angle of about 0.05
		// rad; rotating the offset (10,200) by that angle gives about (0,200.2).
		double correctionAngle = Math.atan(dx / dy);

		AffineTransform at = new AffineTransform();
		at.rotate(correctionAngle, topPoint.getX(), topPoint.getY());
		BufferedImageOp imageOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
		BufferedImage rotatedImage = imageOp.filter(image, null);

		// The points are moved by the same transform so that they index the rotated image;
		// truncating to int can shift each one by a pixel.
		Point2D topRotated = at.transform(topPoint, null);
		Point2D bottomRotated = at.transform(bottomPoint, null);
		topPoint = new Point((int) topRotated.getX(), (int) topRotated.getY());
		bottomPoint = new Point((int) bottomRotated.getX(), (int) bottomRotated.getY());

		// Find cropping region based on scan cell points

		Dimension cellSize = new Dimension(rotatedImage.getWidth() - topPoint.x, bottomPoint.y - topPoint.y);

		// Cells are as tall as the vertical gap between the points and run from the top point's x
		// to the right edge of the rotated image; the middle cell starts at the top point.
		// Example: top (100,300) and bottom (100,500) in a 1000x900 image give 900x200 cells at y
		// 100, 300 and 500. Cells whose IDs are equal as map keys overwrite each other, so the
		// later put wins.
		Map<Object, BufferedImage> splitImages = new HashMap<Object, BufferedImage>();

		Object topID = getImageID(topTextField.getText());
		if(topID != null)
		{
			// Only the y offset is clamped at 0; the height stays the full cell height.
			BufferedImage topImage = rotatedImage.getSubimage(
					topPoint.x, Math.max(0, topPoint.y - cellSize.height),
					cellSize.width, cellSize.height);
			splitImages.put(topID, topImage);
		}

		Object middleID = getImageID(middleTextField.getText());
		if(middleID != null)
		{
			BufferedImage middleImage = rotatedImage.getSubimage(
					topPoint.x, topPoint.y,
					cellSize.width, cellSize.height);
			splitImages.put(middleID, middleImage);
		}

		Object bottomID = getImageID(bottomTextField.getText());
		if(bottomID != null)
		{
			// The bottom cell's height is limited to the rows left below topY, minus one. In the
			// 900-high example, topY 500 gives min(399, 200) = 200.
			int topY = topPoint.y + cellSize.height;
			BufferedImage bottomImage = rotatedImage.getSubimage(
					topPoint.x, topY,
					cellSize.width, Math.min(rotatedImage.getHeight() - topY - 1, cellSize.height));
			splitImages.put(bottomID, bottomImage);
		}

		// The cells are trimmed to their fill proportions before the modal alignment dialog opens.
		splitImages = correctImageDimensions(splitImages);

		alignmentPanel.setScanImages(splitImages);
		alignmentDialog.setLocationRelativeTo(this);
		alignmentDialog.setVisible(true);
	}

	/*
	 * Crops each cell image by the cell margin and trims its width so that it has the same aspect ratio as the fill
	 * image for the same id.
	 */
	private Map<Object, BufferedImage> correctImageDimensions(Map<Object, BufferedImage> cellImages)
	{
		// Each ID is looked up with RenderCondition.NEVER. A failed or missing lookup, or an empty
		// base image, shows a message and drops that cell, so the result can hold fewer entries
		// than the input.
		Map<Object, BufferedImage> result = new HashMap<Object, BufferedImage>();
		RenderControl renderControl = RenderControl.getInstance();
		for(Map.Entry<Object, BufferedImage> entry : cellImages.entrySet())
		{
			Object id = entry.getKey();
			BufferedImage cellImage = entry.getValue();

			RenderImage renderImage = null;
			try
			{
				renderImage = renderControl.getRenderImage(id, RenderControl.RenderCondition.NEVER);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(renderImage == null)
			{
				JOptionPane.showMessageDialog(this, "Image \"" + id + "\" not found.");
				continue;
			}

			BufferedImage fillImage = renderImage.getBaseImage();
			if(fillImage == null)
			{
				JOptionPane.showMessageDialog(this, "Image \"" + id + "\" is empty.");
				continue;
			}

			// Example, for a margin of 10 px: a 400x200 cell gives a corrected height of 180, and
			// a 300x150 fill (ratio 2) gives a width of 360. That width is within the cap of 400 -
			// 10 = 390, so the crop is 360x180 at (10,10).
			double widthOverHeight = (double) fillImage.getWidth() / fillImage.getHeight();
			double cellMargin = cellImage.getHeight() * LayerImagePrintable.CELL_MARGIN;
			double correctedHeight = cellImage.getHeight() - 2 * cellMargin;
			double correctedWidth = correctedHeight * widthOverHeight;
			// The cap keeps the margin offset plus the width within the cell's width.
			correctedWidth = Math.min(correctedWidth, cellImage.getWidth() - cellMargin);

			BufferedImage corrected = cellImage.getSubimage(
					(int) cellMargin, (int) cellMargin,
					(int) correctedWidth, (int) correctedHeight);
			result.put(id, corrected);
		}

		return result;
	}

	private Object getImageID(String stringForm)
	{
		// The layer form is tested first, so a string that is well formed as both kinds becomes a
		// layer ID; a string that is neither gives null.
		if(ImageOutputLayerID.isWellFormedID(stringForm)) return new ImageOutputLayerID(stringForm);
		if(ImageOutputID.isWellFormedID(stringForm)) return new ImageOutputID(stringForm);
		return null;
	}
}
