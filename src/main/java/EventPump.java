/*
 * Runs a background loop that hands queued requests to GameEngine.playMusic one at a time, oldest
 * first. enqueue packs three ints into one Integer under the queue's lock, and run unpacks and
 * dispatches the head under the same lock. start and stop toggle the shared running flag that
 * keeps the loop alive.
 */
import java.util.Vector;

/**
 * Worker thread passing queued events to GameEngine.playMusic, oldest first.
 */
public final class EventPump implements Runnable
{
  private boolean running = false;
  private GameEngine target;
  private Vector pending = new Vector(5);

  public EventPump(GameEngine pumpTarget)
  {
    target = pumpTarget;
  }

  public final void enqueue(int qtype, int qparam1, int qparam2)
  {
      synchronized(pending)
      {
        // The queue holds at most two requests, so a third request arriving while two wait is
        // dropped. Packing assumes qtype and qparam1 stay in 0..99; for example, type 3 with
        // params 5 and 2 gives 3 + 500 + 20000 = 20503.
        if(pending.size() < 2)
            pending.addElement(new Integer(qtype + 100 * qparam1 + 10000 * qparam2));
      }
  }

  public final void start()
  {
    if(!running)
    {
      running = true;
      new Thread(this).start();
    }
  }

  public final void stop()
  {
    // run exits at its next loop check and empties the queue; start runs it again.
    running = false;
  }

  public final void run()
  {
    int q = 0;
    while (running) 
    {
        int retry = 0;

        synchronized(pending)
        {
          if (pending.size() == 0)
              Thread.yield();
          else
          {
              try
              {
                  q = ((Integer)pending.firstElement()).intValue();

                  // These lines reverse the packing: 20503 gives param2 2, param1 503 / 100 = 5
                  // and type 3.
                  int param2 = q / 10000;
                  int param1 = (q % 10000) / 100;
                  int type = q % 100;

                  // Types 6 and above are removed without being played.
                  if(type < 6)
                  {
                      boolean delete = true;
                      try
                      {
                          delete = target.playMusic(type, param1, param2);
                      } catch (RuntimeException e)
                      {
                      }

                      // A false result keeps the head queued and adds an extra 50 ms wait before
                      // it is offered again. An exception from playMusic leaves delete true, so
                      // that request is dropped.
                      if(delete)
                        pending.removeElementAt(0);
                      else
                          retry = 1;
                  }
                  else
                      pending.removeElementAt(0);
              } catch (Exception e)
              {}
          }
          
        }

        if(retry != 0) 
           try
           { Thread.sleep(50); } catch (Exception e) {}

          try { Thread.sleep(50); } catch (Exception e) {}

          Thread.yield();
    }

    // Anything still queued when the loop ends is discarded.
    pending.removeAllElements();
  }
}
