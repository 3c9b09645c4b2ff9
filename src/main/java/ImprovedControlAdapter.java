/*
 * Prefuse control adapter that also listens for action events and ignores them.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import prefuse.controls.ControlAdapter;

public class ImprovedControlAdapter extends ControlAdapter implements ActionListener
{

@Override
public void actionPerformed(ActionEvent e)
{
}

}
