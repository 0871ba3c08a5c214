public class Sprite {
    public byte type;               //精灵类型
    public byte state;              //精灵当前状态，即精灵面朝的方向
    public byte count;
    public byte flipped;
    public byte facing;
    public byte flags;
    public byte posX;               //精灵坐标
    public byte posY;               //精灵坐标
    public byte cost;
    public byte frame;
    public byte hitType;
    public int range;
    public int width;
    public int height;
    public byte timer;
    public byte index;
    private byte[] values           =	new byte[2]; 

    public static final int ROLE_RUSHING			    =	(byte) 1;
    public static final int ROLE_WARRIOR		        =	(byte) 2;
    public static final int ROLE_ARCHER			        =	(byte) 3;
    public static final int ROLE_WAGON			        =	(byte) 4;
    public static final int ROLE_CAVALRY			    =	(byte) 5;
    public static final int ROLE_LEGIONARY				=	(byte) 6;
    public static final int ROLE_STRONGER			    =	(byte) 7;
    public static final int ROLE_SIEGER			        =	(byte) 8;

    public void load(byte[] data){
        loadBasic(data, 0);
    }
    
    /**
     * This uses the same offsets as toBytes, except byte 5 (cost) is ignored and worked out here
     * instead.
     */
    public void loadBasic(byte[] data, int pointer){
        type    =   data[pointer];
        state   =   data[pointer + 1];
        facing  =   data[pointer + 2];
        // Flags start as a copy of facing.
        flags   =   (byte) (facing - 0);
        posX    =   data[pointer + 3];
        posY    =   data[pointer + 4];
        width   =   data[pointer + 6];
        height  =   data[pointer + 7];
        flipped =   data[pointer + 8];
        // Types 1 to 8 get their cost from the table. Otherwise state 4 gives cost 4, and any
        // other case keeps the previous cost.
        if(type >= ROLE_RUSHING && type <= ROLE_SIEGER){
            cost    =   (byte) typeCost(type);
        }else if(state == 4){
        	cost	=	4;
        }
    
        timer   =   index   =    count 
							=   frame   =   (byte) 0;
        configure();
    }

    public int typeCost(int type){
        switch(type){
        case ROLE_RUSHING:  return 1;
        case ROLE_WARRIOR:  return 6;
        case ROLE_ARCHER:   return 6;
        case ROLE_WAGON:    return 1;
        case ROLE_CAVALRY:  return 3;
        case ROLE_LEGIONARY:return 2;
        case ROLE_STRONGER: return 5;
        case ROLE_SIEGER:   return 3;
        default:            return 0;
        }
    }
    
    public void advance(){
        // The new state comes from index, not from the old state.
        state   =   (byte) (index + 1);
        configure();
    }
    
    public void move(){
        // Sprites that are flipped, and type 100, never move. Byte addition wraps past 127.
        if(flipped != 0 || type == 100)    return;
        posX += FallOfQin.getDeltaX(state);
        posY += FallOfQin.getDeltaY(state);
    }
    
    //根据当前状态设定碰撞种类、范围及两个候选帧值
    private void configure(){
        switch(state){
        case 2:
            hitType =   3;
            range   =   8;
            values[0]   =   2;
            break;
        case 3:
            hitType =   3;
            range   =   20;
            values[0]   =   4;
            break;
        case 4:
            hitType =   2;
            range   =   8;
            values[0]   =   0;
            break;
        default:
            hitType =   4;
            range   =   8;
            values[0]   =   6;
        }
        // The second value is always the first plus one; for example, state 3 gives 4 and 5.
        values[1]   =   (byte) (values[0] + 1);
    }
    
    //根据帧、状态与flipped标识在两个候选值中选取
    public int selectValue(int direction){
        // On frame 0, a direction of 0 or 1 picks its value directly. Every other case falls
        // through to the ordering rules below.
        if(frame == 0 && (direction == 0 || direction == 1)){
            return values[direction];
        }
        // For states 3 and up the flipped order is reversed: unflipped returns values[1].
        if(state >= 3){
            return flipped == 0 ? values[1] : values[0];
        }
        return flipped == 0 ? values[0] : values[1];
    }
    
    /**
     * This reads the full 12-byte record written by toBytes. Timer is not saved, so it restarts at
     * 0, and index keeps its old value.
     */
    public void loadFull(byte[] data, int pointer){
        type    =   data[pointer];
        state   =   data[pointer + 1];
        facing  =   data[pointer + 2];
        posX    =   data[pointer + 3];
        posY    =   data[pointer + 4];
        cost    =   data[pointer + 5];
        width   =   data[pointer + 6];
        height  =   data[pointer + 7];
        flipped =   data[pointer + 8];
        flags   =   data[pointer + 9];
        frame   =   data[pointer + 10];
        count   =   data[pointer + 11];
        timer   =   (byte) 0;
        configure();
    }
    
    public byte[] toBytes(){
        byte[] bytes    =   new byte[12];
        
        bytes[0]    =   type;
        bytes[1]	=   state;
        bytes[2]	=   facing;
        bytes[3]	=   posX; 
        bytes[4]	=   posY; 
        bytes[5]    =   cost;
        // Width and height are cut to a byte here, and the load methods read them back as signed
        // values.
        bytes[6]	=   (byte) width;
        bytes[7]	=   (byte) height;
        bytes[8]	=   flipped;
        bytes[9]	=   flags;
        bytes[10]	=   frame;
        bytes[11]	=   count;
        
        return bytes;
    }
}
