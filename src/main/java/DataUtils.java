/*
 * Turns a prefuse Table into forms a tree view can use, and walks the trees it builds.
 * replaceArrayColumns splits each int[] or float[] column into one scalar column per array
 * position. The field-name methods pick out columns with more than one distinct value or with
 * image file names. buildTree groups table rows into a Tree with one level per chosen field, and
 * its leaves store the matching row indices under TABLE_ROW_INDEX. The remaining methods recurse
 * through child counts and return iterators over freshly filled ArrayLists.
 */
import java.util.ArrayList;
import java.util.Iterator;

import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Table;
import prefuse.data.Tree;
import prefuse.data.column.Column;
import prefuse.data.column.ColumnMetadata;
import prefuse.data.expression.AndPredicate;
import prefuse.data.expression.Predicate;
import prefuse.data.expression.parser.ExpressionParser;
import prefuse.util.collections.IntIterator;

public class DataUtils
{
//------------------------------------------------------------------------------
//
// OBJECT PROPERTIES
//
//------------------------------------------------------------------------------

//
// STATIC PROPERTIES
//
public static final String[] IMAGE_FILE_EXTENSIONS = { "jpg", "jpeg" };
/**
 * Name of the int[] node-table column that buildTree adds, holding the table row indices that
 * match each leaf's path of field values.
 */
public static final String TABLE_ROW_INDEX = "table_row_index";

//------------------------------------------------------------------------------
//
// METHODS
//
//------------------------------------------------------------------------------

//
// STATIC PUBLIC METHODS
//
public static void replaceArrayColumns(Table t)
{
   Schema schema = t.getSchema();
    
   // Walking from the last column down keeps the indices still to visit valid: removing column col
   // only shifts columns after it, and replacements are appended past the starting index, so they
   // are never re-examined.
   for (int col = t.getColumnCount() - 1;col >= 0;col--) {
      if (schema.getColumnType(col) == int[].class) {
         // Width is the longest array in any row; with no rows or only empty arrays it stays 0, so
         // the column is removed and nothing replaces it.
         int size = 0;

         for (int row = 0;row < t.getRowCount();row++) {
            int[] v = (int[])t.get(row, col);

            if (v.length > size)
               size = v.length;
         }

         String name = t.getColumnName(col);
         // The removed Column keeps its values and is read below to fill the new columns.
         Column c = t.removeColumn(name);
         
         // A column "p" whose widest array has 3 entries becomes "p_0", "p_1" and "p_2", filled
         // from the removed column's values. A shorter array leaves the rest at the default.
         for (int i = 0;i < size;i++) {
            String newName = name + "_" + Integer.toString(i);
            t.addColumn(newName, int.class);
            
            for (int row = 0;row < c.getRowCount();row++) {
               int[] v = (int[])c.get(row);
               if (i < v.length)
                  t.setInt(row, newName, v[i]);
            }
         }
      } else if (schema.getColumnType(col) == float[].class) {
         int size = 0;
         
         for (int row = 0;row < t.getRowCount();row++) {
            float[] v = (float[])t.get(row, col);
            
            if (v.length > size)
               size = v.length;
         }
      
         String name = t.getColumnName(col);
         Column c = t.removeColumn(name);
         
         for (int i = 0;i < size;i++) {
            String newName = name + "_" + Integer.toString(i);
            // Float arrays become double columns, one per position, padded like the int case.
            t.addColumn(newName, double.class);
            
            for (int row = 0;row < c.getRowCount();row++) {
               float[] v = (float[])c.get(row);
               if (i < v.length)
                  t.setDouble(row, newName, v[i]);
            }
         }
      }
   }
}

public static ArrayList<String> getNonImageVariableFieldNames(Table t)
{
   ArrayList<String> variableFields = getVariableFieldNames(t);
   ArrayList<String> imageFields = getImageFieldNames(t);
   
   // removeAll drops every image field name, and the variable fields keep their column order.
   variableFields.removeAll(imageFields);
   
   return variableFields;
}

public static ArrayList<String> getVariableFieldNames(Table t)
{
   // Columns are listed in index order; one whose metadata counts zero or one distinct value is
   // left out.
   ArrayList<String> fields = new ArrayList<String>();
   ColumnMetadata columnMetadata = null;
   String fieldName = null;
   
   for (int i = 0;i < t.getColumnCount();i++) {
      // get the field name and meta-data for each column
      fieldName = t.getColumnName(i);
      columnMetadata = t.getMetadata(fieldName);
      
      // skip columns where every cell holds the same value ...
      if (columnMetadata.getUniqueCount() > 1)
         fields.add(fieldName);
   }
   
   return fields;
}

public static ArrayList<String> getImageFieldNames(Table t)
{
   ArrayList<String> fields = new ArrayList<String>();
   boolean isImageColumn = false;
   String fieldName = null;
   String value = "";
   
   for (int col = 0;col < t.getColumnCount();col++) {
      // assume that this is not an image column ...
      isImageColumn = false;
      
      // get the column name
      fieldName = t.getColumnName(col);
      
      // look for JPG files ...
      for (int row = 0;row < t.getRowCount() && !isImageColumn;row++) {
         // A column is an image column as soon as one row's text ends with an entry of
         // IMAGE_FILE_EXTENSIONS; the match is case-sensitive, so "a.JPG" does not count, and the
         // row loop stops at the first hit.
         value = t.getString(row, col);
         boolean hasImageExtension = false;
         
         for (int k = 0;k < IMAGE_FILE_EXTENSIONS.length && !hasImageExtension;k++)
            if (value.endsWith(IMAGE_FILE_EXTENSIONS[k]))
               hasImageExtension = true;
         
         isImageColumn = hasImageExtension;
      }
      
      // update the list of fields ...
      if (isImageColumn)
         fields.add(fieldName);
   }
   
   return fields;
}

public static void prependPathToImageFields(Table t, String path)
{
   // Image columns are found before any cell changes. The path is joined with no separator, so
   // "img/" with "a.jpg" gives "img/a.jpg" but "img" gives "imga.jpg"; calling again prepends it
   // again.
   ArrayList<String> fieldNames = getImageFieldNames(t);
   String value;
   
   for (int i = 0;i < fieldNames.size();i++) {
      // go through each row in this column appending the path onto
      // the beginning of the file name for each cell ...
      for (int j = 0;j < t.getRowCount();j++) {
         // get the original value of the cell
         value = t.getString(j, fieldNames.get(i));
         
         // prepend the path
         value = path + value;
         
         // assign the new value to the cell
         t.setString(j, fieldNames.get(i), value);
      }
   }
}

/**
 * Builds a tree with one level per field, in list order, under a root that holds no value; with an
 * empty list the root itself becomes the only leaf and holds every row index.
 */
public static Tree buildTree(Table table, ArrayList<String> fieldNames)
{
   Tree tree = new Tree();
   Node root = tree.addRoot();
   
   // "ROW() >= 0" holds for every row, giving a starting predicate that each level narrows with an
   // AndPredicate.
   Predicate predicate = (Predicate)ExpressionParser.parse("ROW() >= 0");
   buildTree(tree, root, table, fieldNames, predicate);
   
   return tree;
}

public static int getMaximumDepth(Tree tree)
{
   // Depth counts from the root at 0, so a root-only tree gives 0 and a tree built from two fields
   // gives 2.
   return getMaximumDepth(tree, tree.getRoot());
}

public static Iterator<Node> getChildren(Tree tree, Node node)
{
   ArrayList<Node> children = new ArrayList<Node>();
   
   // Children are copied in index order into a new list before the iterator is returned.
   for (int i = 0;i < node.getChildCount();i++)
      children.add(node.getChild(i));
   
   return children.iterator();
}

public static Iterator<Node> getLevel(Tree tree, int level)
{
   // Nodes at exactly the given depth, root at 0, left to right; a level deeper than the tree
   // gives an empty iterator.
   ArrayList<Node> levelNodes = getLevelArrayList(tree, tree.getRoot(), level);
   return levelNodes.iterator();
}

public static int getLeafCount(Tree tree)
{
   return getLeafCount(tree, tree.getRoot());
}

public static int getLeafCount(Tree tree, Node node)
{
   int leafCount = 0;
   
   // A node with no children counts as one leaf, so a lone root gives 1.
   if (tree.getChildCount(node.getRow()) == 0)
      return ++leafCount;
   
   for (int i = 0;i < tree.getChildCount(node.getRow());i++) {
      Node child = tree.getChild(node, i);
      leafCount += getLeafCount(tree, child);
   }
   
   return leafCount;   
}

public static Iterator<Node> getLeaves(Tree tree)
{
   // Leaves in left-to-right depth-first order, or just the root when it has no children.
   ArrayList<Node> leaves = getLeavesArrayList(tree, tree.getRoot());
   return leaves.iterator();
}

public static Iterator<Node> getLeaves(Tree tree, Node node)
{
   ArrayList<Node> leaves = getLeavesArrayList(tree, node);
   
   return leaves.iterator();
}

public static Iterator<Node> getDescendants(Tree tree, Node node)
{
   // Every node below node in pre-order, node itself excluded.
   ArrayList<Node> descendants = getDescendantArrayList(tree, node);
   return descendants.iterator();
}

public static Iterator<Node> getAncestors(Tree tree, Node node)
{
   // Parent first, then each further parent up to the root; a root gives nothing.
   ArrayList<Node> ancestors = getAncestorsArrayList(tree, node);
   return ancestors.iterator();
}

/**
 * A value as expression text: a text value as a quoted literal, any other as it prints.
 */
public static String toLiteral(Object value)
{
   // Example: "red" gives 'red' and 3 gives 3, which buildTree places in "[color] == 'red'".
   return value instanceof String ? "'" + value + "'" : String.valueOf(value);
}

//
// STATIC PRIVATE METHODS
//
private static void buildTree(Tree tree, Node node, Table table,
                              ArrayList<String> fieldNames, Predicate predicate)
{ 
   // Each call consumes the first field; when none remain the node is a leaf.
   if (fieldNames.size() > 0) {
      String fieldName = fieldNames.get(0);
      
      // add the field name to the node table (if needed) ...
      if (tree.getNodeTable().getColumn(fieldName) == null)
         tree.getNodeTable().addColumn(fieldName, table.getColumnType(fieldName));
      
      // The remaining fields go into a new list, so the list shared by sibling branches is never
      // changed.
      ArrayList<String> poppedFieldNames = new ArrayList<String>();
      
      for (int i = 1; i < fieldNames.size() ;i++)
         poppedFieldNames.add(fieldNames.get(i));
      
      // get the metadata for this variable so that we can query about the attribute
      // values that are in the set in a fast way ...
      
      // build a list of all of the distinct values of this variable in the table
      ColumnMetadata metadata = table.getMetadata(fieldName);
      // Distinct values come from the whole table, not only the rows under this node, so every
      // value gets a child even where no row matches the path; such a leaf gets an empty index
      // array.
      Object[] uniqueValues = metadata.getOrdinalArray();
      
      for (int i = 0;i < uniqueValues.length;i++) {
         Node child = tree.addChild(node);
         // The node-table column was added once, on first use, with the source column's type;
         // nodes on other levels leave it unset.
         child.set(fieldName, uniqueValues[i]);

         // add a predicate for this condition
         Predicate newPredicate = new AndPredicate(predicate,
            (Predicate)ExpressionParser.parse("[" + fieldName + "] == " + toLiteral(uniqueValues[i])));
         
         buildTree(tree, child, table, poppedFieldNames, newPredicate);
      }
   } else {
      // leaf: store the indices of the table rows matching the predicate
      if (tree.getNodeTable().getColumn(TABLE_ROW_INDEX) == null)
         tree.getNodeTable().addColumn(TABLE_ROW_INDEX, int[].class);
         
      ArrayList<Integer> rows = new ArrayList<Integer>();
      // Rows that pass every ancestor's equality test; for fields [a, b], the leaf under a = 'x',
      // b = 2 gets the rows where both hold.
      IntIterator tableRows = table.rows(predicate);
      
      while (tableRows.hasNext()) {
         rows.add((Integer)tableRows.next());
      }

      // Copied into an int[] because the column was declared int[].class.
      int[] rowArray = new int[rows.size()];

      for (int i = 0;i < rows.size();i++)
         rowArray[i] = rows.get(i).intValue();
      
      node.set(TABLE_ROW_INDEX, rowArray);
   }
}

private static int getMaximumDepth(Tree tree, Node node)
{
   // A node's own depth is kept unless some node in its subtree lies deeper.
   int depth = tree.getDepth(node.getRow());
   
   for (int i = 0;i < tree.getChildCount(node.getRow());i++) {
      Node child = tree.getChild(node, i);
      int childDepth = getMaximumDepth(tree, child);
      
      if (childDepth > depth) depth = childDepth;
   }
   
   return depth;
}

private static ArrayList<Node> getLevelArrayList(Tree tree, Node node, int level)
{
   ArrayList<Node> levelNodes = new ArrayList<Node>();
   
   // Only nodes above the target depth are searched further, so nothing below the level is
   // visited.
   if (tree.getDepth(node.getRow()) < level) {
      for (int i = 0;i < tree.getChildCount(node.getRow());i++) {
         Node child = tree.getChild(node, i);
 
         levelNodes.addAll(getLevelArrayList(tree, child, level));
      }
   
      return levelNodes;
   }

   if (tree.getDepth(node.getRow()) == level)
      levelNodes.add(node);

   return levelNodes;
}

private static ArrayList<Node> getLeavesArrayList(Tree tree, Node node)
{
   ArrayList<Node> leaves = new ArrayList<Node>();
   
   // A childless node is its own only leaf.
   if (tree.getChildCount(node.getRow()) == 0) { 
      leaves.add(node);
      return leaves;
   }
   
   for (int i = 0; i < tree.getChildCount(node.getRow());i++) {
      Node child = tree.getChild(node, i);
      leaves.addAll(getLeavesArrayList(tree, child));
   }
   
   return leaves;
}

private static ArrayList<Node> getDescendantArrayList(Tree tree, Node node)
{
   ArrayList<Node> descendants = new ArrayList<Node>();

   for (int i = 0;i < tree.getChildCount(node.getRow());i++) {
      Node child = tree.getChild(node, i);
      // Each child goes in before its own descendants, giving pre-order.
      descendants.add(child);
      descendants.addAll(getDescendantArrayList(tree, child));
   }

   return descendants;
}

private static ArrayList<Node> getAncestorsArrayList(Tree tree, Node node)
{
   ArrayList<Node> ancestors = new ArrayList<Node>();

   // get the parent for this node ...
   Node parent = node.getParent();
   
   // A root's parent is null, which ends the recursion.
   if (parent != null) {
      ancestors.add(parent);
      ancestors.addAll(getAncestorsArrayList(tree, parent));
   }

   return ancestors;
}
}
