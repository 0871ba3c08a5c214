public class Sprite {
    public byte type;               //精灵类型
    public byte soldierType;
    public byte count;
    public byte side;
    public byte maxHealth;
    public byte health;
    public byte attack;
    public byte defence;
    public byte skill;
    public byte acted;
    public byte moveRange;
    public int attackRange;
    public int column;
    public int row;
    public byte healthChange;
    public byte soldierChoice;
    private byte[] frameColumns     =	new byte[2]; 

    public static final int ROLE_RUSHING			    =	1;
    public static final int ROLE_WARRIOR		        =	2;
    public static final int ROLE_ARCHER			        =	3;
    public static final int ROLE_WAGON			        =	4;
    public static final int ROLE_CAVALRY			    =	5;
    public static final int ROLE_LEGIONARY				=	6;
    public static final int ROLE_STRONGER			    =	7;
    public static final int ROLE_SIEGER			        =	8;

    public void load(byte[] data){
        loadBasic(data, 0);
    }
    
    /**
     * This uses the same offsets as toBytes, except byte 5 (skill) is ignored and worked out here
     * instead.
     */
    public void loadBasic(byte[] data, int pointer){
        type    =   data[pointer];
        soldierType   =   data[pointer + 1];
        maxHealth  =   data[pointer + 2];
        // Health starts at the maximum.
        health   =   maxHealth;
        attack    =   data[pointer + 3];
        defence    =   data[pointer + 4];
        column   =   data[pointer + 6];
        row  =   data[pointer + 7];
        side =   data[pointer + 8];
        // Types 1 to 8 get their skill from the table. Otherwise soldier type 4 gives skill 4, and
        // any other case keeps the previous skill.
        if(type >= ROLE_RUSHING && type <= ROLE_SIEGER){
            skill    =   (byte) generalSkill(type);
        }else if(soldierType == 4){
        	skill	=	4;
        }
    
        healthChange   =   soldierChoice   =    count 
							=   acted   =   0;
        configure();
    }

    public int generalSkill(int type){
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
    
    public void applySoldierChoice(){
        // The new soldier type comes from soldierChoice, not from the old soldier type.
        soldierType   =   (byte) (soldierChoice + 1);
        configure();
    }
    
    public void applySoldierBonus(){
        // Only own generals get the bonus: enemies (side 1) and type 100 never do. Byte addition
        // wraps past 127.
        if(side != 0 || type == 100)    return;
        attack += FallOfQin.attackBonus(soldierType);
        defence += FallOfQin.defenceBonus(soldierType);
    }
    
    // Sets the move range, the attack range and the two animation frame columns from the soldier
    // type.
    private void configure(){
        switch(soldierType){
        case 2:
            moveRange =   3;
            attackRange   =   8;
            frameColumns[0]   =   2;
            break;
        case 3:
            moveRange =   3;
            attackRange   =   20;
            frameColumns[0]   =   4;
            break;
        case 4:
            moveRange =   2;
            attackRange   =   8;
            frameColumns[0]   =   0;
            break;
        default:
            moveRange =   4;
            attackRange   =   8;
            frameColumns[0]   =   6;
        }
        // The second column is always the first plus one: soldier type 3 gives 4 and 5.
        frameColumns[1]   =   (byte) (frameColumns[0] + 1);
    }
    
    // Picks one of the two frame columns by animation frame, soldier type and side.
    public int frameColumn(int animFrame){
        // A unit that has not acted takes the column of animation frame 0 or 1. Every other case
        // falls through to the ordering rules below.
        if(acted == 0 && (animFrame == 0 || animFrame == 1)){
            return frameColumns[animFrame];
        }
        // For soldier types 3 and up the side order is reversed: side 0 returns frameColumns[1].
        if(soldierType >= 3){
            return side == 0 ? frameColumns[1] : frameColumns[0];
        }
        return side == 0 ? frameColumns[0] : frameColumns[1];
    }
    
    /**
     * This reads the full 12-byte record written by toBytes. healthChange is not saved, so it
     * restarts at 0, and soldierChoice keeps its old value.
     */
    public void loadFull(byte[] data, int pointer){
        type    =   data[pointer];
        soldierType   =   data[pointer + 1];
        maxHealth  =   data[pointer + 2];
        attack    =   data[pointer + 3];
        defence    =   data[pointer + 4];
        skill    =   data[pointer + 5];
        column   =   data[pointer + 6];
        row  =   data[pointer + 7];
        side =   data[pointer + 8];
        health   =   data[pointer + 9];
        acted   =   data[pointer + 10];
        count   =   data[pointer + 11];
        healthChange   =   0;
        configure();
    }
    
    public byte[] toBytes(){
        byte[] bytes    =   new byte[12];
        
        bytes[0]    =   type;
        bytes[1]	=   soldierType;
        bytes[2]	=   maxHealth;
        bytes[3]	=   attack; 
        bytes[4]	=   defence; 
        bytes[5]    =   skill;
        // Column and row are cut to a byte here, and the load methods read them back as signed
        // values.
        bytes[6]	=   (byte) column;
        bytes[7]	=   (byte) row;
        bytes[8]	=   side;
        bytes[9]	=   health;
        bytes[10]	=   acted;
        bytes[11]	=   count;
        
        return bytes;
    }
}
