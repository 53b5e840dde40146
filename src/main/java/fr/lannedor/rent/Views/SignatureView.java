package fr.lannedor.rent.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class SignatureView extends View {

	// L'écart en pixel à partir duquel le tracé est lissé (quadTo au lieu de lineTo)
	private static final float SMOOTH_DISTANCE = 4.0f;

	// Le format d'affichage de la date
	private static final String DATE_FORMAT = "dd MMMM yyyy - k:mm:ss";

	// La marge à appliquer sur le texte de la date
	private static final float TEXT_MARGIN = 5.0f;

	// L'image de fond
	private Bitmap background;

	// Les Paint des différents textes
	private Paint hintPaint = new Paint();
	private Paint infoPaint = new Paint();
	private Paint datePaint = new Paint();

	// L'indication que doit afficher la vue
	private String hintText;

	// Les informations complémentaires
	private String[] infoLines;

	// La date à afficher
	private String dateText = DateFormat.format(DATE_FORMAT,
			System.currentTimeMillis()).toString();

	// Le Paint pour le tracé de la signature
	private Paint strokePaint = new Paint();

	// Le chemin en train d'être tracé. It is also the lock that the stroke thread and the UI
	// thread take to share the path, the isolated points and the last point.
	private Path strokePath = new Path();

	// La dernière action de l'utilisateur
	private volatile int lastAction = MotionEvent.ACTION_CANCEL;

	// Le thread de gestion des points de la signature
	private StrokeThread strokeThread;

	// La file des points à tracer
	private BlockingLinkedList<TouchPoint> touchQueue;

	// La liste des points isolés, dessinés un par un
	private ArrayList<TouchPoint> points = new ArrayList<TouchPoint>();

	// Le centre en X de la vue
	private int centerX;

	// Le centre en Y de la vue
	private int centerY;

	// Le constructeur
	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// On instancie les différents éléments servant au rendu pour cette vue
		if (!this.isInEditMode()) {

			this.background = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.bgsign300);

			this.hintPaint.setAntiAlias(true);
			this.hintPaint.setARGB(255, 119, 119, 119);
			this.hintPaint.setTextSize(30.0f);
			this.hintPaint.setTextAlign(Paint.Align.CENTER);

			this.infoPaint.setAntiAlias(true);
			this.infoPaint.setARGB(255, 0, 0, 0);
			this.infoPaint.setTextSize(60.0f);
			this.infoPaint.setTextAlign(Paint.Align.CENTER);

			this.datePaint.setAntiAlias(true);
			this.datePaint.setARGB(255, 186, 0, 16);
			this.datePaint.setTextSize(35.0f);
			this.datePaint.setTextAlign(Paint.Align.LEFT);

			this.strokePaint.setAntiAlias(true);
			this.strokePaint.setColor(0xFF000000);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
			this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
			this.strokePaint.setStrokeWidth(5.0f);

			if(((MainApplication) context.getApplicationContext()).isReturning()) {
				this.hintText = context.getResources().getString(R.string.view_pickup);
			} else {
				this.hintText = context.getResources().getString(R.string.view_pending);
			}

			this.touchQueue = new BlockingLinkedList<TouchPoint>();
		}
	}

	public void clearSignature() {
		synchronized (this.strokePath) {
			this.points.clear();
			this.strokePath.reset();
		}
		this.invalidate();
	}

	public boolean handleTouch(MotionEvent event) {

		boolean result = false;
		float x = event.getX();
		float y = event.getY();
		int historicalCount = 0;
		int idx = 0;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				synchronized (this.strokePath) {
					this.strokePath.moveTo(x, y);
					// startDrawing must run before the first touch, or the stroke thread is null here.
					this.strokeThread.setLastPoint(x, y);
					this.lastAction = MotionEvent.ACTION_DOWN;
				}
				result = true;
				break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:

				historicalCount = event.getHistorySize();

				if (historicalCount != 0) {
					for (idx = 0; idx < historicalCount; idx++) {
						// Historical samples are queued oldest first, before the current sample,
						// so the path follows the real order of the finger.
						this.touchQueue.put(new TouchPoint(event
							.getHistoricalX(idx),
							event.getHistoricalY(idx),
							MotionEvent.ACTION_UP));
					}
				}

				this.touchQueue.put(new TouchPoint(x, y,
					MotionEvent.ACTION_UP));
				result = true;
				break;
		}

		return result;
	}

	private static class TouchPoint {
		public float x;
		public float y;
		public int action;

		public TouchPoint(float x, float y, int action) {
			this.x = x;
			this.y = y;
			this.action = action;
		}
	}

	private static final class BlockingLinkedList<E> extends LinkedList<E> {

		private static final long serialVersionUID = -8619882513169066576L;

		public final synchronized E take() throws Exception {
			// Looping rather than testing once makes a wakeup that finds the list already empty
			// wait again.
			while (isEmpty()) {
				this.wait();
			}
			return this.removeFirst();
		}

		public final synchronized void put(E elt) {
			this.addLast(elt);
			this.notify();
		}

		@Override synchronized public boolean isEmpty() {
			return (this.size() == 0);
		}
	}

	/**
	 * Construit le tracé à partir des points reçus (lineTo ou quadTo)
	 */
	private class StrokeThread extends Thread {
		private View view;
		private Path path;
		private BlockingLinkedList<TouchPoint> queue;
		private volatile boolean running = false;
		private float lastX;
		private float lastY;

		private StrokeThread(View view, Path path,
			BlockingLinkedList<TouchPoint> queue) {
			this.view = view;
			this.path = path;
			this.queue = queue;
		}

		public void setLastPoint(float x, float y) {
			this.lastX = x;
			this.lastY = y;
		}

		public void halt() {
			this.running = false;
			// The interrupt is needed because take blocks in wait. Without it the thread would
			// only see running as false after the next point arrived.
			this.interrupt();
		}

		@Override public void run() {

			float x = 0;
			float y = 0;
			TouchPoint point;

			this.running = true;

			while (this.running) {

				try {
					point = this.queue.take();
					x = point.x;
					y = point.y;

					synchronized (this.path) {
						// A point is kept as an isolated dot only when it repeats the down position
						// and no point has been processed since the down. This is how a tap with no
						// movement stays visible, since a zero-length path draws nothing.
						if (x == this.lastX && y == this.lastY
							&& lastAction == MotionEvent.ACTION_DOWN) {
							points.add(point);
						}

						// Farther moves are smoothed by curving through the previous point to the
						// midpoint. For example, last (10,10) and new (20,14) give control (10,10) and
						// end (15,12), so the path always trails half a step behind the finger.
						if (Math.abs(x - this.lastX) >= SMOOTH_DISTANCE
							|| Math.abs(y - this.lastY) >= SMOOTH_DISTANCE) {
							this.path.quadTo(this.lastX, this.lastY,
								(x + this.lastX) / 2, (y + this.lastY) / 2);
						} else {
							this.path.lineTo(x, y);
						}

						this.lastX = x;
						this.lastY = y;

						// Queued points always carry ACTION_UP, so this write ends the down state
						// after the first point of a stroke.
						lastAction = point.action;
					}

					this.view.postInvalidate();

				} catch (Exception ex) {
					// An interrupt from halt lands here, and then the loop ends on the running
					// check.
					ex.printStackTrace();
				}
			}
		}
	}

	public void startDrawing() {
		this.strokeThread = new StrokeThread(this, this.strokePath,
			this.touchQueue);
		this.strokeThread.setPriority(Thread.MAX_PRIORITY);
		this.strokeThread.start();
	}

	public void stopDrawing() {
		this.strokeThread.halt();
	}

	@Override protected void onDraw(Canvas canvas) {

		canvas.drawColor(0xFFCCCCCC);
		canvas.drawBitmap(this.background, 0, 0, null);
		canvas.drawText(this.hintText, this.centerX, this.centerY, this.hintPaint);
		canvas.drawText(this.dateText, TEXT_MARGIN, canvas.getHeight() - TEXT_MARGIN, this.datePaint);


		if (infoLines != null) {
			int baseline = this.centerY;
			for (String text : this.infoLines) {
				canvas.drawText(text, this.centerX, baseline, this.infoPaint);
				// The 60 px step matches the info text size.
				baseline += 60;
			}
		} else {

			synchronized (this.strokePath) {
				canvas.drawPath(this.strokePath, this.strokePaint);

				for (TouchPoint tp : this.points) {
					canvas.drawPoint(tp.x, tp.y, this.strokePaint);
				}
			}
		}
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.centerX = w / 2;
		this.centerY = h / 2;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {

		boolean result = false;

		// While info text is shown, touches are ignored and the signature is not drawn.
		if (this.infoLines == null) {
			result = handleTouch(event);
		}

		return result;
	}

	public void setInfoText(String text) {

		if (text == null) {
			this.infoLines = null;
		} else {

			// Texts of up to 18 characters stay on one line.
			if (text.length() > 18) {
				int limit = text.length() / 2;
				int idx = 0;
				int last = 0;

				idx = text.indexOf(' ', 0);

				// On coupe au dernier espace avant la moitié du texte
				while (idx >= 0 && idx < limit) {
					last = idx;
					idx = text.indexOf(' ', last + 1);
				}

				// The split is at the last space before half the length. For "aaaa bbbbbb cccccc
				// dddddddd" (27 chars, limit 13) this gives "aaaa bbbbbb" and " cccccc dddddddd".
				// With no space before the limit, the first line is empty.
				this.infoLines = new String[] {
					text.substring(0, last),
					text.substring(last)};
			} else {
				this.infoLines = new String[] {text};
			}
		}
	}
}
