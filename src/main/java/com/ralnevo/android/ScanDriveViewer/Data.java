package com.ralnevo.android.ScanDriveViewer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed-layout record decoded from a little-endian byte block; the hex comment on each field is
 * its byte offset in that block.
 */
final class Data {
	long maxsectors; //0x0
	long sectorsize; //0x4
	long vp_id; //0x8
	long Speed; //0xC
	long mSpeed; //0x10
	long maxsectors_org; //0x14
	long sectorsize_org; //0x18
	long Nac; //0x1C
	long Nbs; //0x20
	//Memory and drive info
	byte Version; 	//0x24
	String PName; 	//0x25
	String PRev; 	//0x2C
	long PSerial; 	//0x30
	String PMdate; 	//0x34
	String SpecVer; //0x3C
	String SecVer; 	//0x41
	byte Type;		//0x46
	String ASpecVer;//0x47
	int CLsupport;	//0x4C
	byte PMsupport;	//0x4E
	int AlgoSupport;//0x4F
	int EncSupport;	//0x51
	int SecSys;		//0x53
	int SuspSecSys;	//0x55
	byte SecVID;	//0x57
	long Nsrl;		//0x58
	long Nswb;		//0x5C
	long Nwsb;		//0x60
	long Nexr;		//0x64
	long Nexw;		//0x68
	//ext section
	long Ncb;   	//0x6C
	byte flags;   	//0x70
	
	private Data() {}
	/**
	 * Fields are read strictly in sequence, so the offsets hold only while the read order is kept.
	 * The block must be at least 0x71 (113) bytes long, or ByteBuffer throws
	 * BufferUnderflowException.
	 */
	public static Data createFromBytes(byte[] bytes) throws IOException {
		Data data = new Data();
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// Unsigned 32-bit values: the mask keeps them positive in a long, so bytes FF FF FF FF
		// read as -1 and become 4294967295.
		data.maxsectors=buf.getInt(); data.maxsectors&=0xFFFFFFFFL; //0x0
		data.sectorsize=buf.getInt(); data.sectorsize&=0xFFFFFFFFL; //0x4
		data.vp_id=buf.getInt(); data.vp_id&=0xFFFFFFFFL;    	//0x8
		data.Speed=buf.getInt(); data.Speed&=0xFFFFFFFFL; 		//0xC
		data.mSpeed=buf.getInt(); data.mSpeed&=0xFFFFFFFFL; 	//0x10
		data.maxsectors_org=buf.getInt(); data.maxsectors_org&=0xFFFFFFFFL; //0x14
		data.sectorsize_org=buf.getInt(); data.sectorsize_org&=0xFFFFFFFFL; //0x18
		data.Nac=buf.getInt(); data.Nac&=0xFFFFFFFFL;			//0x1C
		data.Nbs=buf.getInt(); data.Nbs&=0xFFFFFFFFL;			//0x20
		
		data.Version=buf.get(); 	//0x24
		byte[] bname= new byte[7];
		for(int i=0;i< 7;i++) bname[i]=buf.get(); //0x25
		// Fixed-width text built with the default charset; padding bytes are kept, not trimmed.
		data.PName=new String(bname);

		byte[] brev= new byte[4];
		for(int i=0;i<4;i++) brev[i]=buf.get(); 	//0x2C
		data.PRev=new String(brev);
		
		data.PSerial=buf.getInt(); data.PSerial&=0xFFFFFFFFL; 	//0x30

		byte[] bdate= new byte[8];
		for(int i=0;i<8;i++) bdate[i]=buf.get(); 	//0x34
		data.PMdate=new String(bdate);

		byte[] bsver= new byte[5];
		for(int i=0;i<5;i++) bsver[i]=buf.get(); 	//0x3C
		data.SpecVer=new String(bsver);
		
		byte[] bvers= new byte[5];
		for(int i=0;i<5;i++) bvers[i]=buf.get(); 	//0x41 
		data.SecVer=new String(bvers);
		data.Type=buf.get();						//0x46
		
		byte[] baver= new byte[5];
		for(int i=0;i<5;i++) baver[i]=buf.get(); 	//0x47
		data.ASpecVer=new String(baver);
		// Unsigned 16-bit values: 0xFFFF reads as -1 and becomes 65535. Single-byte fields stay
		// signed.
		data.CLsupport=buf.getShort();data.CLsupport&=0x0000FFFF; 	//0x4C
		data.PMsupport=buf.get();					//0x4E
		data.AlgoSupport=buf.getShort();data.AlgoSupport&=0x0000FFFF;//0x4F
		data.EncSupport=buf.getShort(); data.EncSupport&=0x0000FFFF; 	//0x51
		data.SecSys=buf.getShort(); data.SecSys&=0x0000FFFF; 		//0x53
		data.SuspSecSys=buf.getShort(); data.SuspSecSys&=0x0000FFFF;	//0x55

		data.SecVID=buf.get();									//0x57
		
		data.Nsrl=buf.getInt(); data.Nsrl&=0xFFFFFFFFL;			//0x58
		data.Nswb=buf.getInt(); data.Nswb&=0xFFFFFFFFL;			//0x5C
		data.Nwsb=buf.getInt(); data.Nwsb&=0xFFFFFFFFL;			//0x60
		data.Nexr=buf.getInt(); data.Nexr&=0xFFFFFFFFL;			//0x64
		data.Nexw=buf.getInt(); data.Nexw&=0xFFFFFFFFL;			//0x68
		//ext section
		data.Ncb=buf.getInt(); data.Ncb&=0xFFFFFFFFL;   		//0x6C
		data.flags=buf.get();   				//0x70

        return data;
    }
}
