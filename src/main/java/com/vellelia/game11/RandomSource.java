/*
 * Gathers static helpers for the game: a shared RandomXS128, three small numeric trackers (a
 * running mean, an exponentially smoothed value and a bouncing oscillator), and a Formatter that
 * appends to one shared StringBuilder. It also holds draw routines that squash sprites vertically
 * by App.viewScaleY around their centre before passing them to App.spriteBatch. The draw helpers
 * and scaleRectangle read App.viewScaleY on every call and take the plain path when it is exactly
 * 1. TraceLogger is a thread hand-off built for a coordinator that calls sendWakeup and waitDone,
 * and workers that call sendDone or sendDoneAndWait. Every hand-off step is logged into a 40-entry
 * ring buffer.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class RandomSource
{
	/**
	 * One generator shared by all callers, so every draw advances the same sequence.
	 */
	public static RandomXS128 random = new RandomXS128();

	static public class RunningAverage
	{
		private int m_count;
		private float m_mean;
		
		RunningAverage()
		{
			m_count = 0;
			m_mean = 0.f;
		}
		
		/**
		 * The counter is bumped before dividing, so the first sample replaces the initial 0
		 * outright. Samples 4 then 8 give a mean of 4/1 = 4, then 4 + (8-4)/2 = 6.
		 */
		public float addSample(float value)
		{
			m_mean += (value - m_mean) / (float)(++m_count);
			return m_mean;
		}
		
		public float getMean()
		{
			return m_mean;
		}
	}

	static public class SmoothedValue
	{
		/**
		 * Null until the first smooth call, which keeps "no sample yet" apart from a stored 0.
		 */
		private Float m_value;
		public SmoothedValue(float initialValue)
		{
			m_value = null;
		}
		/**
		 * The first sample is taken as it is; later ones move the value by smoothFactor of the
		 * gap. Value 10, newValue 20 and factor 0.25 give 12.5. A factor of 1 tracks the input
		 * exactly, and 0 freezes it.
		 */
		public float smooth(float newValue, float smoothFactor)
		{
			if (m_value != null)
			{
				m_value += (newValue - m_value) * smoothFactor;
				return m_value;
			}
			else
			{
				m_value = newValue;
				return newValue;
			}
		}
		/**
		 * Reports 0 before any sample or after reset; getIntValue does the same.
		 */
		public float getValue()
		{
			if (m_value != null) return m_value.floatValue();
			return 0.f;
		}
		public int getIntValue()
		{
			// intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
			if (m_value != null) return m_value.intValue();
			return 0;
		}
		public void reset()
		{
			m_value = null;
		}
	}
	
	/**
	 * Moves value linearly between minValue and maxValue and reverses speed at each bound.
	 * repeatsLeft counts the bounces still allowed: -1 means endless, and 0 stops all movement.
	 */
	static public class Oscillator
	{
		private float value;
		private float minValue, maxValue;
		private float speed;
		private int repeatsLeft;
		
		Oscillator(float min, float max, float initialSpeed, float val, int repeats)
		{
			minValue = min;
			maxValue = max;
			speed = initialSpeed;
			value = val;
			repeatsLeft = repeats;
		}
		
		/**
		 * Starts at min, so a positive speed heads toward max first.
		 */
		Oscillator(float min, float max, float initialSpeed, int repeats)
		{
			minValue = min;
			maxValue = max;
			speed = initialSpeed;
			value = min;
			repeatsLeft = repeats;
		}
		
		float getValue()
		{
			return value;
		}
		
		void setValue(float newValue)
		{
			value = newValue;
		}
		
		void setValueAndRepeats(float newValue, int repeats)
		{
			value = newValue;
			repeatsLeft = repeats;
		}
		
		/**
		 * Overshoot is clamped to the bound, not reflected. With min 0, max 1, speed 2, value 0.8
		 * and deltaTime 0.2, the step reaches 1.2, is clamped to 1, and speed becomes -2. Only the
		 * bound just crossed is checked, so a step longer than the whole range still lands on that
		 * bound.
		 */
		float advance(float deltaTime)
		{
			if (repeatsLeft != 0)
			{
				value += speed * deltaTime;
				if (value > maxValue)
				{
					value = maxValue;
					speed = -speed;
					// Counting down to 0 freezes the value on this bound; -1 is never decremented.
					if (repeatsLeft != -1)
						repeatsLeft--;
				}
				else if (value < minValue)
				{
					value = minValue;
					speed = -speed;
					if (repeatsLeft != -1)
						repeatsLeft--;
				}
			}
			return value;
		}
	};

	/**
	 * Constructs a GlyphLayout once, when the class is first loaded, and keeps no reference to it.
	 */
	static
	{
		new GlyphLayout();
	}

	public static StringBuilder logBuffer = new StringBuilder();
	/**
	 * Output accumulates in logBuffer across every formatText call.
	 */
	public static Formatter formatter = new Formatter(logBuffer);
	
	/**
	 * If the format or its arguments throw, a single "-" is appended instead, so the caller still
	 * gets the shared Formatter back.
	 */
	public static Formatter formatText(String format, Object... args)
	{
		try
		{
			return formatter.format(format, args);
		}
		catch (Exception e)
		{
			return formatter.format("-");
		}
	}
	
	/**
	 * Caps App.viewScaleX at 1. Values below 1 pass through, and anything else, NaN included,
	 * yields 1: 0.75 gives 0.75 and 1.5 gives 1.
	 */
	public static float getScale()
	{
		float scaleNormalised = App.viewScaleX;
		if (!(scaleNormalised < 1.f)) scaleNormalised = 1.f;
		return scaleNormalised;
	}

	/**
	 * Scratch quad reused by each hand-built draw: 4 vertices of 5 floats (x, y, packed colour, u,
	 * v). It holds only the most recent quad.
	 */
	static final float[] vertexBuffer = new float[20];
	
	/**
	 * Takes the same arguments as SpriteBatch.draw with origin, scale and rotation. Rotation is in
	 * degrees about (x+originX, y+originY), and the src values are texel coordinates in the
	 * texture.
	 */
	public static void drawRotatedScaled(
		Texture texture,
		float x,
		float y,
		float originX,
		float originY,
		float width,
		float height,
		float scaleX,
		float scaleY,
		float rotation,
		int srcX,
		int srcY,
		int srcWidth,
		int srcHeight,
		boolean flipX,
		boolean flipY)
	{
		// A viewScaleY of 1 goes straight to the batch. Any other value builds the quad by hand so Y
		// can be scaled about its centre.
		if (App.viewScaleY != 1.f)
		{
			// Scaling and rotation pivot on this world point, and the corner offsets below are
			// relative to it.
			float x0 = x + originX;
			float y0 = y + originY;

			// Compute corner offsets at scale 1.0.
			float left = -originX;
			float bottom = -originY;
			float right = width - originX;
			float top = height - originY;

			// Apply scales.
			if (scaleX != 1.f || scaleY != 1.f)
			{
				left *= scaleX;
				bottom *= scaleY;
				right *= scaleX;
				top *= scaleY;
			}

			// Rotate to get the final point coordinates.
			float x1, y1, x2, y2, x3, y3, x4, y4;
			if (rotation != 0.f)
			{
				float cos = MathUtils.cosDeg(rotation);
				float sin = MathUtils.sinDeg(rotation);

				x1 = cos * left - sin * bottom;
				y1 = sin * left + cos * bottom;
				x2 = cos * left - sin * top;
				y2 = sin * left + cos * top;
				x3 = cos * right - sin * top;
				y3 = sin * right + cos * top;
				// The fourth corner closes the parallelogram, x4 = x1 + (x3 - x2), which avoids
				// two more multiplies.
				x4 = x3 - x2 + x1;
				y4 = y3 - (y2 - y1);
			}
			else
			{
				x1 = left;
				y1 = bottom;
				x2 = left;
				y2 = top;
				x3 = right;
				y3 = top;
				x4 = right;
				y4 = bottom;
			}

			// Offset
			x1 += x0;
			y1 += y0;
			x2 += x0;
			y2 += y0;
			x3 += x0;
			y3 += y0;
			x4 += x0;
			y4 += y0;

			// Reciprocals of the texture size turn texels into 0..1 UVs: srcX 32 on a 128-wide
			// texture gives u1 0.25.
			float u = 1.f / texture.getWidth();
			float v = 1.f / texture.getHeight();
			float u1 = srcX * u;
			float v1 = srcY * v;
			float u2 = (srcX + srcWidth) * u;
			float v2 = (srcY + srcHeight) * v;
			// Flips swap the ends of the UV range; the vertices stay put.
			if (flipX)
			{
				float tmp = u1;
				u1 = u2;
				u2 = tmp;
			}
			if (flipY)
			{
				float tmp = v1;
				v1 = v2;
				v2 = tmp;
			}

			// Scale the quad vertically around its centre.
			float midY = (y1+y2+y3+y4)*0.25f;
			y1 = midY - (midY - y1)* App.viewScaleY;
			y2 = midY - (midY - y2)* App.viewScaleY;
			y3 = midY - (midY - y3)* App.viewScaleY;
			y4 = midY - (midY - y4)* App.viewScaleY;

			// Tints with the batch's current colour, matching the direct draw path.
			float color = App.spriteBatch.getColor().toFloatBits();
			float[] vertices = vertexBuffer;
			int idx = 0;
			// Vertex order matches SpriteBatch. The first corner, at (left, bottom), takes v2 because
			// texture v runs the other way to y.
			vertices[idx++] = x1;
			vertices[idx++] = y1;
			vertices[idx++] = color;
			vertices[idx++] = u1;
			vertices[idx++] = v2;
			vertices[idx++] = x2;
			vertices[idx++] = y2;
			vertices[idx++] = color;
			vertices[idx++] = u1;
			vertices[idx++] = v1;
			vertices[idx++] = x3;
			vertices[idx++] = y3;
			vertices[idx++] = color;
			vertices[idx++] = u2;
			vertices[idx++] = v1;
			vertices[idx++] = x4;
			vertices[idx++] = y4;
			vertices[idx++] = color;
			vertices[idx++] = u2;
			vertices[idx++] = v2;
			App.spriteBatch.draw(texture, vertices, 0, vertices.length);
		}
		else
		{
			App.spriteBatch.draw(
				texture,
				x, y,
				originX, originY,
				width, height,
				scaleX, scaleY,
				rotation,
				srcX, srcY,
				srcWidth, srcHeight,
				flipX, flipY
			);
		}
	}

	/**
	 * Vertical-only version of the squash, with no origin, scale or rotation.
	 */
	public static void drawScaledY(
		Texture texture,
		float x,
		float y,
		float width,
		float height,
		int srcX,
		int srcY,
		int srcWidth,
		int srcHeight,
		boolean flipX,
		boolean flipY
	)
	{
		if (App.viewScaleY != 1.f)
		{
			float h = height*0.5f;
			// Keeps the vertical centre fixed. Height 100 with viewScaleY 0.8 gives y + 10 and height
			// 80.
			App.spriteBatch.draw(texture, x, y + h - h* App.viewScaleY, width, height* App.viewScaleY, srcX, srcY, srcWidth, srcHeight, flipX, flipY);
		}
		else
		{
			App.spriteBatch.draw(texture, x, y, width, height, srcX, srcY, srcWidth, srcHeight, flipX, flipY);
		}
	}


	/**
	 * Draws the whole texture stretched to width by height, with (x, y) as the lower-left corner
	 * and rotation about the centre. It goes through drawRotatedScaled, so viewScaleY still
	 * applies.
	 */
	public static void drawCentred
	(
		Texture texture,
		float x,
		float y,
		float width,
		float height,
		float rotation
	)
	{
		drawRotatedScaled(texture, x, y, width * 0.5F, height * 0.5F, width, height, 1.f, 1.f, rotation, 0, 0, texture.getWidth(), texture.getHeight(), false, false);
	}

	/**
	 * Applies the same centre-keeping squash to a rectangle in place, so it matches what
	 * drawScaledY draws. Height 50 at y 0 with viewScaleY 0.6 gives y 10 and height 30.
	 */
	public static void scaleRectangle(Rectangle r)
	{
		if (App.viewScaleY != 1.f)
		{
			float y = r.height * 0.5f;
			r.y = r.y + y - y* App.viewScaleY;
			r.height = r.height* App.viewScaleY;
		}
	}

	/**
	 * Barrier for a fixed number of workers per round. m_start releases the workers, and m_done
	 * wakes the coordinator once m_doneCounter reaches m_workerCounter. Each step is logged with
	 * the thread id and the microseconds since construction.
	 */
	static class TraceLogger
	{

		final static int MAX_MESSAGES = 40;
		private final CountedList<String> m_messages;
		private final Object m_start = new Object();
		private final Object m_done = new Object();

		private volatile int m_startCounter;
		private volatile int m_workerCounter;
		private volatile int m_doneCounter;
		private volatile int m_count;

		private volatile long m_now;

		TraceLogger(int a_count)
		{
			m_messages = new CountedList<>(MAX_MESSAGES);
			// All three stay at -1 until sendWakeup starts a round. A waitDone called before that
			// finds done equal to workers and returns at once.
			m_startCounter = m_workerCounter = m_doneCounter = -1;
			m_count = a_count;
			m_now = System.nanoTime();
		}

		/**
		 * Changes only the count used by the next sendWakeup; the current round keeps
		 * m_workerCounter.
		 */
		public void decrementWaitCounter()
		{
			synchronized (this)
			{
				--m_count;
				addMessage("decrementWaitCounter() -> now m_count="+m_count);
			}
		}

		/**
		 * Appends the stored messages oldest first, one per CRLF line. Starting at head works in
		 * both cases. When the ring is full, head is the oldest entry. When it is not, head equals
		 * the size, so the empty slots are stepped over and the wrap to 0 reaches the first
		 * message. With 3 messages the loop makes 37 skips, then reads indices 0, 1 and 2.
		 */
		public String dumpMessages(String a_message)
		{
			int index = m_messages.head;
			int size = m_messages.col.size();
			for (int i = 0; i < MAX_MESSAGES; ++i)
			{
				if (index < size)
				{
					a_message += m_messages.col.get(index++).toString() + "\r\n";
				}
				else ++index;
				if (index >= MAX_MESSAGES)
				{
					index = 0;
				}
			}
			return a_message;
		}

		/**
		 * Same oldest-first walk, packing newline-terminated messages into parts shorter than
		 * a_partLength, with a_message starting the first part. A message too long for the limit
		 * still becomes its own part, and the last part is always added.
		 */
		public List<String> splitMessages(String a_message, int a_partLength)
		{
			List<String> parts = new ArrayList<String>();
			String part = a_message;
			int index = m_messages.head;
			int size = m_messages.col.size();
			for (int i = 0; i < MAX_MESSAGES; ++i)
			{
				if (index < size)
				{
					String msg = m_messages.col.get(index++).toString()+"\n";
					if (part.length()+msg.length() < a_partLength)
					{
						part += msg;
					}
					else
					{
						parts.add(part);
						part = msg;
					}
				}
				else ++index;
				if (index >= MAX_MESSAGES)
				{
					index = 0;
				}
			}
			parts.add(part);
			return parts;
		}

		public void addMessage(String a_message)
		{
			// Microseconds since construction, prefixed by the calling thread's id.
			long epoch_time = (System.nanoTime() - m_now)/1000;
			String tmp = ""+Thread.currentThread().getId()+" "+epoch_time+"  "+a_message;
			// Ring buffer: overwrite the oldest entry once the list is full.
			synchronized (m_messages)
			{
				// head below size means the ring has wrapped and this slot holds an old message to
				// overwrite; otherwise the list is still growing.
				if (m_messages.head < m_messages.col.size())
				{
					m_messages.col.set(m_messages.head++, tmp);
					m_messages.tail++;
				}
				else
				{
					m_messages.col.add(tmp);
					m_messages.head++;
				}
				if (m_messages.head >= MAX_MESSAGES)
				{
					m_messages.head = 0;
				}
			}
		}

		/**
		 * Starts a round. Under m_done the done count is reset first. Then, under m_start, the
		 * release count and the expected worker count are set to m_count and every waiting worker
		 * is woken. Resetting first keeps a late report from counting toward the new round before
		 * the workers are released.
		 */
		public void sendWakeup()
		{
			addMessage("sendWakeup()");
			synchronized (m_done)
			{
				addMessage("sendWakeup() -> set m_doneCounter");
				m_doneCounter = 0;
			}
			addMessage("sendWakeup() -> before synchronized (m_start)");
			synchronized (m_start)
			{
				addMessage("sendWakeup() -> before notifyAll");
				m_startCounter = m_workerCounter = m_count;
				m_start.notifyAll();
				addMessage("sendWakeup() -> after notifyAll");
			}
			addMessage("sendWakeup() -> exit");
		}

		/**
		 * Reports done as sendDone does, then blocks on m_start until a sendWakeup leaves start
		 * units. Each return takes one unit. Returns 1 if interrupted, otherwise 0.
		 */
		public int sendDoneAndWait()
		{
			addMessage("sendDoneAndWait(), on enter m_doneCounter="+m_doneCounter);
			synchronized (m_done)
			{
				++(m_doneCounter);
				if (m_doneCounter == m_workerCounter)
				{
					addMessage("sendDoneAndWait() -> before m_done.notify()");
					m_done.notify();
					addMessage("sendDoneAndWait() -> after m_done.notify() +++");
				}
				else addMessage("sendDoneAndWait() -> m_doneSignal=="+m_doneCounter);
			}

			int error = 0;
			addMessage("sendDoneAndWait() -> before synchronized (m_start)");
			synchronized (m_start)
			{
				addMessage("sendDoneAndWait() -> inside synchronized (m_start) block.");
				try
				{
					// If sendWakeup ran after this worker counted itself, the done count is back
					// at 0 and no start unit has been taken yet. The wait is skipped so the
					// notifyAll already sent is not missed.
					if (m_doneCounter != 0 || m_startCounter != m_workerCounter)
					{
						// The loop guards against spurious wakeups and against a wakeup that left
						// no start units.
						do
						{
							addMessage("sendDoneAndWait() -> before m_start.wait()");
							m_start.wait();
							addMessage("sendDoneAndWait() -> after m_start.wait(), m_startCounter==" + m_startCounter);
						} while (m_startCounter <= 0);
					}
					else
					{
						addMessage("sendDoneAndWait() -> m_startCounter=" + m_startCounter + ", m_workerCounter=" + m_workerCounter);
					}
				}
				catch (InterruptedException e)
				{
					addMessage("sendDoneAndWait() -> InterruptedException");
					e.printStackTrace();
					error = 1;
				}
				// Decrements even after an interrupt.
				m_startCounter -= 1;
			}

			addMessage("sendDoneAndWait() -> out of synchronized (m_start) block -> exit");
			return error;
		}

		/**
		 * Counts this worker done without waiting for the next round. The worker that brings the
		 * count to m_workerCounter wakes one thread waiting on m_done.
		 */
		public void sendDone()
		{
			addMessage("sendDone()");
			synchronized (m_done)
			{
				++(m_doneCounter);
				if (m_doneCounter == m_workerCounter)
				{
					addMessage("sendDone() -> before m_done.notify()");
					m_done.notify();
					addMessage("sendDone() -> after m_done.notify() +++===");
				}
				else
				{
					addMessage("sendDone() -> m_doneSignal==" + m_doneCounter);
				}
			}
		}

		/**
		 * Waits up to a_timeout ms, where 0 means no limit, for all workers to report. Returns 0
		 * on success and 1 if workers are still missing after a timeout or an early wakeup. It
		 * returns 10 after an interrupt with the count met, and 11 after an interrupt without it.
		 */
		public int waitDone(long a_timeout)
		{
			int error = 0;
			addMessage("waitDone()");
			synchronized (m_done)
			{
				addMessage("waitDone() -> inside synchronized (m_done)");
				if (m_doneCounter != m_workerCounter)
				{
					addMessage("waitDone() -> before wait("+a_timeout+")");
					try
					{
						m_done.wait(a_timeout);
						addMessage("waitDone() -> after wait("+a_timeout+"), m_doneCounter="+m_doneCounter+" ---");
					}
					catch (InterruptedException e)
					{
						addMessage("waitDone() -> InterruptedException");
						e.printStackTrace();
						error = 10;
					}
					if (m_doneCounter != m_workerCounter) ++error;
				}
				else addMessage("waitDone() -> already done, no need to wait !!!");
			}
			addMessage("waitDone() -> exit("+error+")");
			return error;
		}

	}

}
