/**
 * Holds one instruction's operands in a fixed set of fields; each constructor fills the subset its
 * shape needs and stores opcode, which tells readers which fields are set. Several constructors
 * route one argument by opcode, and some set opcode to a fixed value instead of the one passed: 83
 * for the data-array form, 71 for index plus label, 74 for the nine-argument form, 84 for the
 * boolean, label and int form, 78 for the seven-int form and 13 for the six-int form.
 */
public final class Instruction
{
  String text;
  String label;
  String extra;
  String[] names;
  int[] values;
  int[][] table;
  int x;
  int y;
  int z;
  int w;
  int kind;
  int flag;
  int tag;
  int opcode;
  int target;
  int base;
  int arg1;
  int arg2;
  int arg3;
  int arg4;
  int arg5;
  boolean enabled;
  int[] data;
  boolean ready;
  
  public Instruction() {}
  
  public Instruction(int op)
  {
    opcode = op;
  }
  
  public Instruction(int targetId, int opcodeId)
  {
    target = targetId;
    base = targetId;
   opcode = opcodeId;
  }
  
    public Instruction(int[][] table2D, int opcodeId)
    {
      table = table2D;
      
      opcode = opcodeId;
    }
    
    public Instruction(int[] data2, boolean readyFlag, int opcodeId)
    {
      data = data2;
      ready = readyFlag;
      opcode = 83;
    }
    
  public Instruction(int val, int buf, int opcodeId)
  {
    target = val;
    // Opcode 10 stores the second argument in arg1, every other opcode in arg2.
    if (opcodeId == 10) {
      arg1 = buf;
    } else {
      arg2 = buf;
    }
    opcode = opcodeId;
  }
  
  public Instruction(String str, int val, int opcodeId)
  {
    target = val;
    text = str;
    opcode = opcodeId;
  }
  
  public Instruction(String[] types, int[] tags, int opcodeId)
  {
    names = types;
    values = tags;
    opcode = opcodeId;
  }
  
    public Instruction(int index, String label2, int opcodeId)
    {
      target = index;
      text = label2;
      opcode = 71;
    }
    
  public Instruction(int var1, int var2, int var3, int opcodeId)
  {
    x = var1;
    y = var2;
    opcode = opcodeId;
    // Opcodes 14, 46 and 56 take var3 as target, 15 and 17 as arg4, and all others as arg1.
    if ((opcode == 14) || (opcode == 46) || (opcode == 56))
    {
      target = var3;
    }
    else if ((opcode == 15) || (opcode == 17))
    {
      arg4 = var3;
    }
    else
    {
      arg1 = var3;
    }
  }
  
    public Instruction(boolean enabled2, String label2, int arg, int type, int opcodeId)
    {
      enabled = enabled2;
      label = label2;
      z = arg;
      kind = type;
      opcode = opcodeId;
    }
    
  public Instruction(boolean enabled2, String label2, int targetId, int arg, int flag2, int tag2, String str, String str2, int opcodeId)
  {
    enabled = enabled2;
    label = label2;
    w = targetId;
    z = arg;
    this.text = str;
    flag = flag2;
    tag = tag2;
    extra = str2;
    opcode = 74;
  }
  
    public Instruction(boolean enabled2, String label2, int buf3, int opcodeId)
    {
      enabled = enabled2;
      label = label2;
      arg3 = buf3;
      opcode = 84;
    }
    
  public Instruction(int val, int posX, int axis, int buf4, int opcodeId)
  {
    target = val;
    x = posX;
    y = axis;
    // Opcode 48 stores buf4 in arg4, any other opcode in z.
    if (opcodeId == 48) {
      arg4 = buf4;
    } else {
      z = buf4;
    }
    opcode = opcodeId;
  }
  
    public Instruction(int x, int y2, int z2, int buf5, int buf3, int buf4, int opcodeId)
    {
      this.x = x;
      this.y = y2;
      z = z2;
      arg5 = buf5;
      arg3 = buf3;
      arg4 = buf4;
      opcode = 78;
    }
    
    public Instruction(int buf5, int val, int buf4, int x2, int y2, int opcodeId)
    {
      arg5 = buf5;
      target = val;
      arg4 = buf4;
      x = x2;
      y = y2;
      opcode = 13;
    }
}
