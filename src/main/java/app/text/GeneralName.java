package app.text;

/**
 * Decodes one name choice; the low four bits of the leading tag byte pick the form and the text
 * ends up in name.
 */
public class GeneralName extends AbstractElement
{
	public String name="";
	public int nameType=0;

	public GeneralName()
	{
		tagNumber=0xA0;
	}

	@Override
	public int parse(byte[] data,int offset)
	{
		// An offset at or past the end returns unchanged and leaves name as it was.
		if(offset>=data.length)
		{
			return offset;
		}

		AbstractElement subElement=null;

		// For example, a tag byte of 0x87 gives nameType 7, and 0x82 gives 2.
		nameType=(data[offset]	&0xFF)&0x0F;

		// Types 3, 4, 5 and 8 to 15 are kept as a generic element whose raw content becomes the
		// name text.
		switch(nameType)
		{
			case 0:
				subElement=new KeyExchangeMessage();
				break;

			case 1:			//rfc822Name (eMail), IA5String implicit
				subElement=new TagElement();
				break;

			case 2:			//DNS Name,  IA5String implicit
				subElement=new TagElement();
				break;

			case 6:			//uniformResourceIdentifier,  IA5String implicit
				subElement=new TagElement();
				break;

			case 7:
				subElement=new TrailerBlock();		//IP Address, OctetString implicit
				break;

			default:
				subElement=new TagElement();
				break;
		}

		tagNumber=0x80|nameType;
		// The sub-element takes the exact tag byte read, so implicit tags match on parse.
		subElement.tagNumber=(data[offset]	&0xff);

		int position=subElement.parse(data,offset);
		// On incomplete input the original offset is returned, not the partial position, so the
		// whole name is parsed again later.
		if(!subElement.complete)
		{
			return offset;
		}

		// Only a type-0 name with this attribute type yields text; any other type-0 name falls
		// through to the generic byte-to-string branch.
		if(nameType==0 && ((KeyExchangeMessage)subElement).protocolVersion.oidText.equals(AttributeTypes.textConstant44))
		{
			byte[] stringArray=((KeyExchangeMessage)subElement).extensions.nextEncoder.content;
			// the text ends at the first zero byte
			int index;
			for(index=0; index<stringArray.length;index++)
			{
				if(stringArray[index]==0)
				{
					break;
				}
			}

			name=ByteUtil.newString(stringArray,0,index);
		}
		else if(nameType==7 && subElement.content.length==16)
		{
			// An IPv6 address: eight hex groups joined by colons.
			name=Integer.toHexString((subElement.content[0]&0xff)<<8 | (subElement.content[1]&0xff));
			for(int i=2;i<16;i+=2)
			{
				name=name+ ":" +Integer.toHexString((subElement.content[i]&0xff)<<8 | (subElement.content[i+1]&0xff));
			}
		}
		else if(nameType==7)
		{
			// Besides the 16-byte form above, only 4-byte contents are accepted; other lengths throw here.
			if(subElement.content.length!=4)
			{
				throw new CryptoException(446,MessageTable.formatInts4(845,15,0x65));
			}

			name=""+ (subElement.content[0]	&0xff);
			name=name+ "." +(subElement.content[1]	&0xff);
			name=name+ "." + (subElement.content[2]	&0xff);
			name=name+ "." + (subElement.content[3]	&0xff);
		}
		else
		{
			name=ByteUtil.bytesToString(subElement.content);
		}

		// Header size and length are copied from the sub-element so this wrapper reports the inner
		// element's sizes.
		headerSize=subElement.headerSize;
		length=subElement.length;

		return skipEndOfContents(data,position);
	}

	@Override
	public void writeContent(DataWriter out)
	{
		DataWriter tempWriter=new DataWriter();
		tempWriter.wrapTag=tagNumber;

		// The name type is derived from the tag, not the nameType field, so tagNumber must be set
		// before writing.
		nameType=tagNumber&0x0f;

		switch(nameType)
		{
			case 1:			//rfc822Name
				// IA5String implicit

				tempWriter.writeRaw(name.getBytes());
				break;

			case 2:			// DNS Name
				// IA5String implicit

				tempWriter.writeRaw(name.getBytes());
				break;

			case 6:			//uniformResourceIdentifier
				// IA5String implicit

				tempWriter.writeRaw(name.getBytes());
				break;

			case 7:
				// IPAddress = OctetString implicit
				if(name.indexOf(':')>=0)
				{
					// IPv6, as parse writes it: eight hex groups
					String[] groups=ByteUtil.split(name,":");
					byte[] address=new byte[16];
					for(int i=0;i<16;i+=2)
					{
						int group=Integer.parseInt(groups[i/2],16);
						address[i]=(byte)(group>>8);
						address[i+1]=(byte)group;
					}
					tempWriter.writeRaw(address);
					break;
				}
				String[] stringArray=ByteUtil.split(name,".");
				if(stringArray.length!=4)
				{
					throw new CryptoException(name+ MessageTable.formatInts4(801,14,124));
				}

				byte[] byteArray=new byte[]
				{
					(byte)(Integer.parseInt(stringArray[0]) & 0xff),
					(byte)(Integer.parseInt(stringArray[1]) & 0xff),
					(byte)(Integer.parseInt(stringArray[2]) & 0xff),
					(byte)(Integer.parseInt(stringArray[3]) & 0xff)
				};

				tempWriter.writeRaw(byteArray);
				break;

			// Type 0 and every type not listed cannot be written and throw here.
			default:
				throw new CryptoException(MessageTable.formatInts4(815,15,44)+tagNumber+MessageTable.formatInts4(830,15,0x49));
		}

		ByteChunk encoded=tempWriter.toEncodedBlock();
		out.appendEncoded(encoded);
	}
}
