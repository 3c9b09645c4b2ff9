/*
 * Swing list that copies its current model entries, in model order, into a list of strings,
 * casting each entry to String.
 */
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.ListModel;

public class JImprovedList extends JList
{
public JImprovedList()
{
   super();
}

public ArrayList<String> getListData()
{
   ListModel listModel = this.getModel();
   ArrayList<String> listData = new ArrayList<String>();
   
   for (int i = 0;i < listModel.getSize();i++)
      listData.add((String)listModel.getElementAt(i));
   
   return listData;
}
}
