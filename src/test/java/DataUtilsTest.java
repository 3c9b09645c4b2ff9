/*
 * Checks DataUtils' table and tree helpers on small prefuse tables built in memory. Most tests
 * turn a table into a tree whose levels follow its varying columns, and check the nodes through
 * names, which renders each node as its shape/n path. The other tests build their own tables to
 * cover finding image columns, prefixing their paths, and splitting array columns into one column
 * per entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import prefuse.data.Node;
import prefuse.data.Table;
import prefuse.data.Tree;

public class DataUtilsTest
{
   /**
    * Columns are added first, then each row is filled by column position, so every row array lists
    * its values in the order of names.
    */
   private static Table table(String[] names, Class[] types, Object[]... rows)
   {
      Table t = new Table();
      for (int i = 0;i < names.length;i++)
         t.addColumn(names[i], types[i]);
      for (Object[] row : rows) {
         int r = t.addRow();
         for (int i = 0;i < row.length;i++)
            t.set(r, i, row[i]);
      }
      return t;
   }

   /** shape and n vary, seed is constant; rows 0 and 3 share shape a, n 1, and b has no n 2. */
   private static Table sweep()
   {
      return table(new String[] { "shape", "n", "seed", "image" },
         new Class[] { String.class, int.class, int.class, String.class },
         new Object[] { "a", 1, 7, "a1.jpg" }, new Object[] { "a", 2, 7, "a2.jpg" },
         new Object[] { "b", 1, 7, "b1.jpg" }, new Object[] { "a", 1, 7, "a3.jpg" });
   }

   /** Names nodes by their path, as "a/2"; the root is "". */
   private static String names(Iterator<Node> nodes)
   {
      ArrayList<String> names = new ArrayList<String>();
      while (nodes.hasNext()) {
         Node node = nodes.next();
         String name = "";
         // Walks up from the node to the root, prepending one value per level; depth 1 reads shape
         // and deeper levels read n, so this names only trees built on those two fields in that
         // order.
         for (Node n = node;n.getDepth() > 0;n = n.getParent())
            name = n.get(n.getDepth() == 1 ? "shape" : "n") + (name.isEmpty() ? "" : "/") + name;
         names.add(name);
      }
      return names.toString();
   }

   @Test
   public void buildTreeMakesALevelPerVaryingFieldAndStoresLeafRows()
   {
      Table t = sweep();
      // seed is left out because its value never changes, and image because it holds image names,
      // which leaves the varying fields in column order.
      ArrayList<String> fields = DataUtils.getNonImageVariableFieldNames(t);
      assertEquals("[shape, n]", fields.toString());
      Tree tree = DataUtils.buildTree(t, fields);

      // buildTree leaves the field list it is given unchanged.
      assertEquals("[shape, n]", fields.toString());
      assertEquals("[a, b]", names(DataUtils.getLevel(tree, 1)));
      // Every shape gets a child for every n, so b/2 exists though no row has shape b and n 2.
      assertEquals("[a/1, a/2, b/1, b/2]", names(DataUtils.getLeaves(tree)));
      // Leaf arrays hold table row indices: a/1 collects rows 0 and 3, and b/2 gets an empty
      // array.
      int[][] rows = { { 0, 3 }, { 1 }, { 2 }, {} };
      Iterator<Node> leaves = DataUtils.getLeaves(tree);
      for (int[] leafRows : rows)
         assertArrayEquals(leafRows, (int[])leaves.next().get(DataUtils.TABLE_ROW_INDEX));
      assertEquals(2, DataUtils.getMaximumDepth(tree));
      assertEquals(4, DataUtils.getLeafCount(tree));
   }

   @Test
   public void walkingHelpersKeepTreeOrder()
   {
      Tree tree = DataUtils.buildTree(sweep(), new ArrayList<String>(Arrays.asList("shape", "n")));
      Node a = tree.getRoot().getChild(0);
      // Descendants come depth first, each parent before its children, and the starting node is
      // left out.
      assertEquals("[a, a/1, a/2, b, b/1, b/2]", names(DataUtils.getDescendants(tree, tree.getRoot())));
      // Ancestors of a/2 run upward from its parent and end with the root, named "".
      assertEquals("[a, ]", names(DataUtils.getAncestors(tree, a.getChild(1))));
      assertFalse(DataUtils.getAncestors(tree, tree.getRoot()).hasNext());
      assertEquals("[a/1, a/2]", names(DataUtils.getLeaves(tree, a)));
      // Levels outside the tree, below it or above it, give empty iterators.
      assertEquals("[]", names(DataUtils.getLevel(tree, 3)));
      assertEquals("[]", names(DataUtils.getLevel(tree, -1)));
   }

   @Test
   public void imageColumnsAreFoundBySuffixAndGetThePathPrepended()
   {
      Table t = table(new String[] { "plain", "upper", "late" },
         new Class[] { String.class, String.class, String.class },
         new Object[] { "x.jpg", "x.JPG", "none" }, new Object[] { "y.jpg", "y.JPG", "y.jpeg" });
      // Matching is case-sensitive, so upper with .JPG is skipped; late counts as an image column
      // though only its second row matches, and .jpeg counts as well as .jpg.
      assertEquals("[plain, late]", DataUtils.getImageFieldNames(t).toString());

      DataUtils.prependPathToImageFields(t, "dir/");
      assertEquals("dir/y.jpg", t.getString(1, "plain"));
      // The prefix goes on every value of an image column, including one like none that has no
      // image suffix.
      assertEquals("dir/none", t.getString(0, "late"));
      assertEquals("x.JPG", t.getString(0, "upper"));
   }

   @Test
   public void arrayColumnsAreSplitIntoOneColumnPerEntry()
   {
      // p has arrays of length 2, 2 and 1 and q of length 1, 1 and 0, so they split into p_0, p_1
      // and q_0, which with s makes four columns.
      Table t = table(new String[] { "p", "q", "s" }, new Class[] { int[].class, float[].class, String.class },
         new Object[] { new int[] { 1, 2 }, new float[] { 0.5f }, "a" },
         new Object[] { new int[] { 3, 4 }, new float[] { 1.5f }, "b" },
         new Object[] { new int[] { 5 }, new float[] {}, "c" });
      DataUtils.replaceArrayColumns(t);

      assertNull(t.getColumn("p"));
      assertNull(t.getColumn("q"));
      assertEquals(int.class, t.getColumnType("p_1"));
      assertEquals(4, t.getInt(1, "p_1"));
      assertEquals(double.class, t.getColumnType("q_0"));
      assertEquals(1.5, t.getDouble(1, "q_0"), 0.0);
      assertEquals(4, t.getColumnCount());
      // Entries missing from a shorter array keep the new column's default.
      assertEquals(5, t.getInt(2, "p_0"));
      assertEquals(t.getColumn("p_1").getDefaultValue(), t.get(2, "p_1"));
      assertEquals(t.getColumn("q_0").getDefaultValue(), t.get(2, "q_0"));
   }
}
